#!/usr/bin/env python3
"""Build the resource APK (target/app.ap_) and every R.java with Debian's aapt (v1).

The app's res/ comes first, then the res/ of every AAR (target/aar-res.txt, written by
resolve_android.py) as overlays, so library resources are merged the way AGP merges them; R.java is
generated for the app package and, through --extra-packages, for every library package (the AARs'
classes.jar reference <lib package>.R, which AGP would generate at app build time).

aapt v1 links against a framework-res.apk (Debian's is API 29); the few framework attributes that
newer AARs name but API 29 lacks (e.g. android:lStar) are replaced in the copies of the AAR
resources by local stand-ins (see drop_framework_attr), and logged.

usage: aapt_package.py <framework-res.apk>
"""
import os, re, shutil, subprocess, sys
ROOT = os.path.abspath(os.path.dirname(__file__) + '/..')
T = f'{ROOT}/target'
framework = sys.argv[1]
if not shutil.which('aapt') or not os.path.exists(framework):
    sys.exit(f'needs Debian\'s aapt and {framework}: apt-get install -y aapt android-framework-res')
gen, apk = f'{T}/generated-sources/aapt', f'{T}/app.ap_'
libs = [l.split(' ', 1) for l in open(f'{T}/aar-res.txt').read().splitlines() if l.strip()]
inputs = [f'{ROOT}/src/main/AndroidManifest.xml', f'{ROOT}/src/main/res', f'{T}/aar-res.txt', __file__]

def newest(p):
    if os.path.isfile(p):
        return os.path.getmtime(p)
    return max([os.path.getmtime(os.path.join(d, f)) for d, _, fs in os.walk(p) for f in fs] + [os.path.getmtime(p)])

if os.path.exists(apk) and os.path.isdir(gen) and os.path.getmtime(apk) > max(newest(p) for p in inputs if os.path.exists(p)):
    print('resources up to date'); sys.exit(0)

# work on copies of the AAR res dirs so that fixes never touch the extracted originals
work = f'{T}/aapt-res'
shutil.rmtree(work, ignore_errors=True)
res_dirs, packages = [], []
for pkg, d in libs:
    packages.append(pkg)
    if d != '-' and os.path.isdir(d):
        dst = f'{work}/{len(res_dirs):03d}-{pkg}'
        shutil.copytree(d, dst)
        res_dirs.append(dst)
packages = sorted(set(packages) - {'app.telnorel'})

def normalize():
    """aapt2-only syntax in AAR values -> aapt v1 syntax"""
    for d in res_dirs:
        for dp, _, fs in os.walk(d):
            for f in fs:
                p = os.path.join(dp, f)
                if not (f.endswith('.xml') and os.path.basename(dp).startswith('values')):
                    continue
                s = open(p, encoding='utf-8').read()
                s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
                s2 = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', s2)
                if s2 != s:
                    open(p, 'w', encoding='utf-8').write(s2)
normalize()

STUBS = f'{work}/zzz-framework-attr-stubs'

def drop_framework_attr(name):
    """android:<name> is newer than the framework-res aapt links against. In <declare-styleable>s it
    becomes a local attr android_<name>, so R.styleable.<Styleable>_android_<name> still exists for
    the library code (the value simply reads as absent); attributes/items that set it are removed."""
    pats = [(re.compile(rf'<attr name="android:{name}"\s*/>'), f'<attr name="android_{name}"/>'),
            (re.compile(rf'\s*<item name="android:{name}"[^>]*>.*?</item>', re.S), ''),
            (re.compile(rf'\s+android:{name}="[^"]*"'), '')]
    n = 0
    for d in res_dirs:
        for dp, _, fs in os.walk(d):
            for f in fs:
                if not f.endswith('.xml'):
                    continue
                p = os.path.join(dp, f)
                s = open(p, encoding='utf-8').read()
                s2 = s
                for pat, rep in pats:
                    s2 = pat.sub(rep, s2)
                if s2 != s:
                    open(p, 'w', encoding='utf-8').write(s2); n += 1
    os.makedirs(f'{STUBS}/values', exist_ok=True)
    stub = f'{STUBS}/values/stubs.xml'
    body = open(stub).read().replace('</resources>\n', '') if os.path.exists(stub) else '<resources>\n'
    open(stub, 'w').write(body + f'    <attr name="android_{name}" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n</resources>\n')
    if STUBS not in res_dirs:
        res_dirs.append(STUBS)
    return n

shutil.rmtree(gen, ignore_errors=True); os.makedirs(gen)
def aapt_cmd():
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', f'{ROOT}/src/main/AndroidManifest.xml', '-S', f'{ROOT}/src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(f'{ROOT}/src/main/assets'):
        cmd += ['-A', f'{ROOT}/src/main/assets']
    cmd += ['-I', framework, '-J', gen, '-F', apk]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    return cmd
dropped = []
for attempt in range(50):
    cmd = aapt_cmd()
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode == 0:
        break
    missing = sorted(set(re.findall(r'unable to find attribute android:([A-Za-z_]+)', r.stderr)
                         + re.findall(r"No resource identifier found for attribute '([A-Za-z_]+)' in package 'android'", r.stderr)
                         + re.findall(r"attr 'android:([A-Za-z_]+)'", r.stderr)))
    if not missing or any(m in dropped for m in missing):
        sys.exit('aapt failed:\n' + ' '.join(cmd[:12]) + ' ...\n' + r.stderr[-6000:])
    for m in missing:
        print(f'aapt: framework-res has no android:{m}; stubbed/removed in {drop_framework_attr(m)} library files')
        dropped.append(m)
else:
    sys.exit('aapt: too many attempts')
print(f'aapt: {apk} ({os.path.getsize(apk)} bytes), R.java for app.telnorel + {len(packages)} library packages'
      + (f'; dropped framework attrs: {", ".join(dropped)}' if dropped else ''))
