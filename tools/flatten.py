#!/usr/bin/env python3
"""Dev-time helper (not part of the build): resolves a Gradle-like 'highest version wins'
closure of AndroidX AAR roots with Maven itself, and writes a flattened, explicit dependency
list (correct <type>aar</type> per artifact, exclusions *:*) for the aar-main / aar-test modules.
Usage: tools/flatten.py tools/roots.txt   (needs mvn; uses ~/.m2 for POM packaging lookups)"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

REPO = os.path.expanduser('~/.m2/repository')
TREE = 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree'

def vkey(v):
    parts = re.split(r'[.\-]', v)
    k = []
    for p in parts:
        if p.isdigit(): k.append((2, int(p), ''))
        else:
            m = re.match(r'(alpha|beta|rc)(\d*)', p)
            if m: k.append((1, {'alpha':0,'beta':1,'rc':2}[m.group(1)]*1000 + int(m.group(2) or 0), ''))
            else: k.append((0, 0, p))
    return k

def pom(deps, mgmt):
    d = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>' for g,a,v,t in deps)
    m = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>' for (g,a),v in sorted(mgmt.items()) for t in ('jar','aar'))
    return f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencyManagement><dependencies>{m}</dependencies></dependencyManagement><dependencies>{d}</dependencies></project>'

def collect(deps, mgmt):
    with tempfile.TemporaryDirectory() as td:
        open(os.path.join(td,'pom.xml'),'w').write(pom(deps, mgmt))
        out = os.path.join(td,'t.txt')
        r = subprocess.run(['mvn','-q','-B',TREE,'-Dverbose=true','-DoutputFile='+out], cwd=td, capture_output=True, text=True)
        if r.returncode:
            m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', r.stdout)
            if not m: sys.exit(r.stdout[-3000:] + r.stderr[-3000:])
            ends = [c.split(' -> ')[-1] for c in m.group(1).split(', ')]
            g, a = ends[0].split(':')[:2]
            vs = [e.split(':')[3].strip('[]').split(',')[0] for e in ends]
            mgmt[(g, a)] = max(vs, key=vkey)
            print('version conflict on', g, a, vs, '->', mgmt[(g, a)], file=sys.stderr)
            return collect(deps, mgmt)
        txt = open(out).read()
    seen = {}
    for m in re.finditer(r'([\w.\-]+):([\w.\-]+):(jar|aar|pom|bundle):([\w.\-]+):(compile|runtime|test|provided|system)([^\n]*)', txt):
        g,a,t,v,s,rest = m.groups()
        seen.setdefault((g,a), set()).add(v)
        mm = re.search(r'version managed from \[?([\w.\-]+)', rest)
        if mm: seen[(g,a)].add(mm.group(1))
    # versions named in "omitted for conflict with X" are already covered by the winners
    return seen

FAMILIES = [r'androidx\.compose\.(runtime|ui|foundation|animation)$', r'androidx\.compose\.material$', r'androidx\.lifecycle$', r'androidx\.activity$',
            r'androidx\.room$', r'androidx\.sqlite$', r'androidx\.work$', r'androidx\.savedstate$', r'androidx\.test\.espresso$',
            r'com\.squareup\.okio$', r'org\.robolectric$']
def family(g, a):
    if g == 'org.jetbrains.kotlinx' and a.startswith('kotlinx-coroutines'): return 'coroutines'
    if g == 'org.jetbrains.kotlin' and a.startswith('kotlin-stdlib'): return 'stdlib'
    if g == 'org.robolectric' and a.startswith('nativeruntime-dist'): return None
    if g == 'androidx.compose.ui' and a.startswith('ui-test'): return 'ui-test'  # served only at 1.9.3
    if a == 'work-testing': return None  # served only at 2.9.1
    for f in FAMILIES:
        if re.match(f, g): return f
    return None

def packaging(g,a,v):
    p = os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom')
    root = ET.parse(p).getroot()
    ns = {'m':'http://maven.apache.org/POM/4.0.0'}
    e = root.find('m:packaging', ns)
    return e.text.strip() if e is not None else 'jar'

def main():
    roots = {'main':[], 'test':[]}
    for line in open(sys.argv[1]):
        line=line.split('#')[0].strip()
        if not line: continue
        s,g,a,v,t = line.split(':')
        roots[s].append((g,a,v,t))
    mgmt = {}
    for g,a,v,t in roots['main']+roots['test']: mgmt[(g,a)] = v   # roots pin their own versions
    pinned = set(mgmt)
    for it in range(10):
        seen = collect(roots['main']+roots['test'], mgmt)
        new = dict(mgmt)
        for ga, vs in seen.items():
            if ga in pinned: continue
            new[ga] = max(vs | ({mgmt[ga]} if ga in mgmt else set()), key=vkey)
        # align release families (what Gradle does with module-metadata constraints)
        fam = {}
        for (g,a),v in new.items():
            f = family(g,a)
            if f: fam[f] = max([fam.get(f, v), v], key=vkey)
        for (g,a) in list(new):
            f = family(g,a)
            if f and (g,a) not in pinned: new[(g,a)] = fam[f]
        if new == mgmt and it > 0: break
        mgmt = new
        print(f'iteration {it}: {len(mgmt)} artifacts', file=sys.stderr)
    main_seen = collect(roots['main'], mgmt)
    res = {}
    for s, ga_set in (('main', set(main_seen)), ('test', set(mgmt) - set(main_seen))):
        out = []
        for (g,a) in sorted(ga_set):
            v = mgmt[(g,a)]
            pk = packaging(g,a,v)
            if pk == 'pom': continue
            t = 'aar' if pk == 'aar' else 'jar'
            out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>'
                       f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
        res[s] = out
        open(f'{s}-deps.xml','w').write('\n'.join(out)+'\n')
        print(s, len(out), 'artifacts,', sum('<type>aar' in o for o in out), 'AARs', file=sys.stderr)
main()
