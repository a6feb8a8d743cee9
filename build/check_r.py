#!/usr/bin/env python3
"""Check that aapt's generated R.java agrees with the committed R.java.

Usage: check_r.py GENERATED_R_JAVA COMMITTED_R_JAVA
Every field of the committed R must exist in the generated R with the same value.
"""
import re
import sys


def fields(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"\bclass\s+(\w+)", line)
        if m:
            cls = m.group(1)
        for name, value in re.findall(r"\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;", line):
            out[f"{cls}.{name}"] = int(value, 16)
    return out


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: check_r.py GENERATED_R_JAVA COMMITTED_R_JAVA")
    generated, committed = fields(sys.argv[1]), fields(sys.argv[2])
    if not committed:
        sys.exit(f"no resource ids found in {sys.argv[2]}")
    errors = []
    for key, value in sorted(committed.items()):
        got = generated.get(key)
        if got is None:
            errors.append(f"R.{key}: missing from generated R (committed 0x{value:08x})")
        elif got != value:
            errors.append(f"R.{key}: generated 0x{got:08x}, committed 0x{value:08x}")
    if errors:
        sys.exit("R.java mismatch:\n  " + "\n  ".join(errors))
    print(f"R.java check: {len(committed)} ids agree")


if __name__ == "__main__":
    main()
