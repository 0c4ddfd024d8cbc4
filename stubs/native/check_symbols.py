#!/usr/bin/env python3
"""Check for the native stand-ins: every library a Kotlin class loads with System.loadLibrary is in
LIB_DIR, and every `external fun` of that class has its JNI symbol (long name for overloads) exported
by one of the libraries the class loads.  Usage: check_symbols.py SRC_DIR LIB_DIR"""
import os, re, subprocess, sys

PRIM = {'Long': 'J', 'Int': 'I', 'Boolean': 'Z', 'Float': 'F', 'Unit': 'V', 'ByteArray': '[B',
        'String': 'Ljava/lang/String;'}

def mangle(s):
    table = {'/': '_', '_': '_1', ';': '_2', '[': '_3'}
    return ''.join(table.get(c, c if c.isascii() and c.isalnum() else '_0%04x' % ord(c)) for c in s)

def required(path):
    src = open(path, encoding='utf-8').read()
    if 'external fun' not in src and 'System.loadLibrary' not in src:
        return [], []
    pkg = re.search(r'^package\s+([\w.]+)', src, re.M).group(1)
    cls = re.search(r'^class\s+(\w+)', src, re.M).group(1)
    imports = {m.split('.')[-1]: m for m in re.findall(r'^import\s+([\w.]+)', src, re.M)}

    def sig(t):
        t = t.strip().rstrip('?')
        if t in PRIM:
            return PRIM[t]
        m = re.match(r'Array<(\w+)\??>', t)
        if m:
            return '[' + sig(m.group(1))
        return 'L' + imports.get(t, pkg + '.' + t).replace('.', '/') + ';'

    funs = [(m.group(1), [p.split(':')[1] for p in m.group(2).split(',') if p.strip()])
            for m in re.finditer(r'external\s+fun\s+(\w+)\s*\((.*?)\)', src, re.S)]
    names = [f[0] for f in funs]
    syms = []
    for name, params in funs:
        s = 'Java_' + mangle(pkg.replace('.', '/') + '/' + cls) + '_' + mangle(name)
        if names.count(name) > 1:
            s += '__' + mangle(''.join(sig(p) for p in params))
        syms.append(s)
    return re.findall(r'System\.loadLibrary\("([^"]+)"\)', src), syms

def main(src_dir, lib_dir):
    bad = 0
    for root, _, files in os.walk(src_dir):
        for f in sorted(files):
            if not f.endswith('.kt'):
                continue
            libs, syms = required(os.path.join(root, f))
            if not syms and not libs:
                continue
            exported = set()
            for lib in libs:
                so = os.path.join(lib_dir, 'lib%s.so' % lib)
                if not os.path.exists(so):
                    print('MISSING library %s (loaded by %s)' % (so, f))
                    bad += 1
                    continue
                out = subprocess.run(['nm', '-D', '--defined-only', so], capture_output=True, text=True).stdout
                exported.update(line.split()[-1] for line in out.splitlines() if line.strip())
            missing = [s for s in syms if s not in exported]
            for s in missing:
                print('MISSING symbol %s (%s)' % (s, f))
            bad += len(missing)
            print('%s: %d libraries, %d natives, %d missing' % (f, len(libs), len(syms), len(missing)))
    return 1 if bad else 0

if __name__ == '__main__':
    sys.exit(main(sys.argv[1], sys.argv[2]))
