package com.zenlelix.pos.next.auth

/**
 * The session a NativeBootstrapGateway login returns; readProducts takes it back.
 */
class NativeBootstrap
