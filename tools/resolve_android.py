#!/usr/bin/env python3
"""Resolve the Android (AAR) dependency graph of pom.xml's `android-deps` profile the way Gradle
would and turn it into class paths Maven can use.

1. Collect the graph with maven-dependency-plugin:tree (poms only). Pin every groupId:artifactId to
   the highest version requested anywhere (Gradle semantics) and repeat until the pins are stable.
   Entries of the profile's <dependencyManagement> are forced (never raised), like Gradle's strict
   versions. The result goes to android-deps.lock beside pom.xml; while the profile is unchanged the
   lock is reused and the (slow) collection is skipped.
2. Resolve the pinned artifacts flat (exclusions *:*) with dependency:build-classpath: jars are used
   in place from ~/.m2; every AAR gives classes.jar (+ libs/*.jar) into target/cp and its res/ dir +
   package name into target/aar-res (for tools/aapt_package.py).
3. Write
   target/kotlinc-classpath.args       -classpath for main (compile/provided/runtime scopes)
   target/kotlinc-test-classpath.args  -classpath for tests (target/classes + everything)
   target/android-test-classpath.properties  android.test.classpath=<comma list> for surefire
                                       (everything, android-all included)
   target/aar-res.txt                  <package> <res dir or -> per AAR that has resources or an R.txt
"""
import hashlib, os, re, subprocess, sys, zipfile, shutil, xml.etree.ElementTree as ET
ROOT = os.path.abspath(os.path.dirname(__file__) + '/..')
TARGET = f'{ROOT}/target'
LOCK = f'{ROOT}/android-deps.lock'
NS = '{http://maven.apache.org/POM/4.0.0}'
DEP = 'org.apache.maven.plugins:maven-dependency-plugin:3.6.1'
M2 = os.path.expanduser('~/.m2/repository')
# Compose Multiplatform / skiko roots hold only .knm metadata; on Android Gradle maps them to androidx
SKIP_GROUPS = re.compile(r'^(org\.jetbrains\.compose\..*|org\.jetbrains\.skiko|org\.jetbrains\.androidx\..*)$')
RESOLVER_VERSION = 3  # bump when the resolution rules change (invalidates android-deps.lock)
NOT_AT_RUNTIME = set()  # android-all must stay: Robolectric's Config needs android.app.Application on the system class path

def vkey(v):
    return [(0, int(x)) if x.isdigit() else (-1, x) for x in re.split(r'[.\-]', v)]

def read_profile(pom):
    t = ET.parse(pom).getroot()
    props = {p.tag[len(NS):]: p.text for p in t.find(NS + 'properties') or []}
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
    prof = [p for p in t.iter(NS + 'profile') if p.findtext(NS + 'id') == 'android-deps'][0]
    def deps(parent):
        out = []
        for d in parent.findall(NS + 'dependency') if parent is not None else []:
            g = lambda k, dflt='': sub(d.findtext(NS + k) or dflt)
            out.append(dict(g=g('groupId'), a=g('artifactId'), v=g('version'), t=g('type', 'jar'), s=g('scope', 'compile')))
        return out
    direct = deps(prof.find(NS + 'dependencies'))
    forced = {(d['g'], d['a']): d['v'] for d in deps(prof.find(f'{NS}dependencyManagement/{NS}dependencies'))}
    return direct, forced

def dep_xml(g, a, v, t, scope=None, excl=False):
    s = f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>'
    if scope: s += f'<scope>{scope}</scope>'
    if excl: s += '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    return s + '</dependency>\n'

def write_pom(path, deps_xml, dm_xml=''):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write(f'''<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>probe</groupId><artifactId>{os.path.basename(os.path.dirname(path))}</artifactId><version>0</version>
<dependencyManagement><dependencies>
{dm_xml}</dependencies></dependencyManagement>
<dependencies>
{deps_xml}</dependencies>
</project>
''')

def mvn(pom, *args):
    r = subprocess.run(['mvn', '-B', '-q', '-f', pom, *args], capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit(r.stdout[-4000:] + r.stderr[-2000:])
    return r.stdout

def collect(direct, pins):
    dm = ''.join(dep_xml(g, a, v, t) for (g, a), v in sorted(pins.items()) for t in ('jar', 'aar', 'pom'))
    deps = ''.join(dep_xml(d['g'], d['a'], d['v'], d['t'], d['s']) for d in direct)
    pom = f'{TARGET}/collect/pom.xml'
    write_pom(pom, deps, dm)
    out = f'{TARGET}/collect/tree.txt'
    r = subprocess.run(['mvn', '-B', '-f', pom, f'{DEP}:tree', '-Dverbose=true', f'-DoutputFile={out}'], capture_output=True, text=True)
    m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', r.stdout)
    if m:  # a hard range [x,x] clash: pin that artifact to the highest version it names
        ends = [p.split(' -> ')[-1] for p in re.split(r', (?=[\w.\-]+:[\w.\-]+:\w+:)', m.group(1))]
        g, a = ends[0].split(':')[:2]
        best = max((e.split(':', 3)[3].strip('[]').split(',')[0] for e in ends if e.split(':')[:2] == [g, a]), key=vkey)
        return None, None, {(g, a): best}
    if r.returncode != 0:
        sys.exit(r.stdout[-4000:])
    seen, main = {}, set()
    for line in open(out).read().splitlines()[1:]:
        m = re.search(r'([\w.\-]+):([\w.\-]+):(\w+):([\w.\-]+):(\w+)', line)
        if not m or m.group(5) == 'system':
            continue
        g, a, t, v, s = m.groups()
        if s != 'test':
            main.add((g, a))
        spec = r'([\[(][\w.\-,]*[\])]|[\w.\-]+)'
        vs = [v] + re.findall('version managed from ' + spec, line) + re.findall('conflict with ' + spec, line)
        for x in filter(None, map(spec_version, vs)):
            if (g, a) not in seen or vkey(x) > vkey(seen[(g, a)]):
                seen[(g, a)] = x
    return seen, main, None

def spec_version(spec):
    """'1.2' -> '1.2'; '[1.2]' / '[1.0,1.2]' -> '1.2'; '[1.0,)' / '[1.0,2.0)' -> '1.0'"""
    if not spec or spec[0] not in '[(':
        return spec
    lo, _, hi = spec[1:-1].partition(',')
    if not _:
        return lo
    return hi if hi and spec[-1] == ']' else lo or None

def pom_constraints(g, a, v, depth=0):
    """The POM's own <dependencyManagement> (AndroidX writes its Gradle constraints there)."""
    p = f'{M2}/{g.replace(".", "/")}/{a}/{v}/{a}-{v}.pom'
    if not os.path.exists(p):
        return {}
    t = ET.parse(p).getroot()
    out = {}
    for d in t.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        g2, a2, v2 = (d.findtext(NS + k) for k in ('groupId', 'artifactId', 'version'))
        if not v2 or '${' in v2:
            continue
        if d.findtext(NS + 'scope') == 'import':  # a platform (BOM): Gradle applies its constraints too
            if depth < 3:
                out.update(pom_constraints(g2, a2, v2, depth + 1))
            continue
        out[(g2, a2)] = spec_version(v2)
    return out

def packaging(g, a, v):
    p = f'{M2}/{g.replace(".", "/")}/{a}/{v}/{a}-{v}.pom'
    m = re.search(r'<packaging>([^<]+)</packaging>', open(p).read()) if os.path.exists(p) else None
    k = m.group(1) if m else 'jar'
    return {'bundle': 'jar', 'maven-plugin': 'jar'}.get(k, k)

def resolve_graph(direct, forced):
    pins = dict(forced)
    merge = lambda a, b: {k: forced.get(k) or max([v for v in (a.get(k), b.get(k)) if v], key=vkey) for k in set(a) | set(b)}
    for it in range(200):
        seen, main, clash = collect(direct, pins)
        if clash:
            print('pin (range clash)', clash); pins = merge(pins, clash); continue
        new = merge(pins, seen)
        for (g, a), v in list(new.items()):  # Gradle-style constraints: raise siblings present in the graph
            if (g, a) in seen:
                cons = {k: x for k, x in pom_constraints(g, a, v).items() if k in seen and x}
                new = merge(new, cons)
        if new == pins:
            break
        pins = new
    arts = []
    for (g, a) in sorted(seen):
        if a.endswith('-jvm') and (g, a[:-4] + '-android') in seen:
            continue  # KMP: on Android Gradle takes the -android variant, never both
        v = pins[(g, a)]
        t = packaging(g, a, v)
        if t in ('jar', 'aar') and not SKIP_GROUPS.match(g):
            arts.append((g, a, v, t, 'main' if (g, a) in main else 'test'))
    return arts

def main():
    pom = f'{ROOT}/pom.xml'
    direct, forced = read_profile(pom)
    key = hashlib.sha256(repr((RESOLVER_VERSION, direct, sorted(forced.items()))).encode()).hexdigest()[:16]  # lock
    stamp_key = hashlib.sha256(key.encode() + open(__file__, 'rb').read()).hexdigest()[:16]  # target/ outputs
    stamp = f'{TARGET}/android-deps.stamp'
    outputs = ['kotlinc-classpath.args', 'kotlinc-test-classpath.args', 'android-test-classpath.properties', 'aar-res.txt']
    if os.path.exists(stamp) and open(stamp).read() == stamp_key and all(os.path.exists(f'{TARGET}/{o}') for o in outputs):
        print('android deps up to date'); return
    os.makedirs(TARGET, exist_ok=True)
    lock = open(LOCK).read().splitlines() if os.path.exists(LOCK) else []
    if lock and lock[0] == f'# key {key}':
        arts = [tuple(l.split(':')) for l in lock[1:] if l and not l.startswith('#')]
        print(f'using {os.path.basename(LOCK)} ({len(arts)} artifacts)')
    else:
        arts = resolve_graph(direct, forced)
        open(LOCK, 'w').write(f'# key {key}\n# generated by tools/resolve_android.py from the android-deps profile; delete to re-resolve\n'
                              + ''.join(':'.join(a) + '\n' for a in arts))
    # resolve the pinned artifacts flat; files stay in ~/.m2
    write_pom(f'{TARGET}/flat/pom.xml', ''.join(dep_xml(g, a, v, t, excl=True) for g, a, v, t, s in arts))
    cpfile = f'{TARGET}/flat/cp.txt'
    mvn(f'{TARGET}/flat/pom.xml', f'{DEP}:build-classpath', f'-Dmdep.outputFile={cpfile}')
    files = {}
    for f in open(cpfile).read().strip().split(os.pathsep):
        rel = os.path.relpath(f, M2).split(os.sep)
        files[('.'.join(rel[:-3]), rel[-3])] = f
    cp, resdir = f'{TARGET}/cp', f'{TARGET}/aar-res'
    for d in (cp, resdir):
        shutil.rmtree(d, ignore_errors=True); os.makedirs(d)
    main_jars, test_jars, aar_res = [], [], []
    for g, a, v, t, s in arts:
        src = files[(g, a)]
        jars = []
        if t == 'jar':
            jars.append(src)
        else:
            with zipfile.ZipFile(src) as z:
                names = z.namelist()
                for n in names:
                    if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                        out = f'{cp}/{g}.{a}-{v}' + ('' if n == 'classes.jar' else '-' + os.path.basename(n)[:-4]) + '.jar'
                        open(out, 'wb').write(z.read(n)); jars.append(out)
                pkg = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
                if any(n.startswith('res/') and not n.endswith('/') for n in names):
                    d = f'{resdir}/{g}.{a}'
                    for n in names:
                        if n.startswith('res/') and not n.endswith('/'):
                            z.extract(n, d)
                    aar_res.append(f'{pkg} {d}/res')
                elif 'R.txt' in names and z.read('R.txt').strip():  # R class over other AARs' resources
                    aar_res.append(f'{pkg} -')
        for j in jars:  # drop jars without any .class (KMP roots, empty AAR shells)
            with zipfile.ZipFile(j) as z:
                if not any(n.endswith('.class') for n in z.namelist()):
                    continue
            if s == 'main':
                main_jars.append(j)
            if (g, a) not in NOT_AT_RUNTIME:
                test_jars.append(j)
            elif s != 'main':
                pass
    compile_all = main_jars + [j for j in test_jars if j not in main_jars]
    compile_all += [files[k] for k in NOT_AT_RUNTIME if k in files and files[k] not in compile_all]
    open(f'{TARGET}/kotlinc-classpath.args', 'w').write('-classpath\n' + os.pathsep.join(main_jars) + '\n')
    open(f'{TARGET}/kotlinc-test-classpath.args', 'w').write('-classpath\n' + os.pathsep.join([f'{TARGET}/classes'] + compile_all) + '\n')
    open(f'{TARGET}/android-test-classpath.properties', 'w').write('android.test.classpath=' + ','.join(test_jars).replace('\\', '/') + '\n')
    open(f'{TARGET}/aar-res.txt', 'w').write(''.join(l + '\n' for l in aar_res))
    open(stamp, 'w').write(stamp_key)
    print(f'{len(arts)} artifacts: {len(main_jars)} main jars, {len(test_jars)} test-runtime jars, {len(aar_res)} AARs with resources')

main()
