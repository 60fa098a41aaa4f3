# Regenerates README's "Stand-ins" and "Out of the build" sections from build.txt
import os,collections,re
root=os.environ.get('INTEG_ROOT','/work/main')
build=set(l.strip() for l in open('/work/devtools/build.txt') if l.strip())
chosen={}
for l in open('/work/devtools/choice.tsv'):
    rel,p=l.rstrip('\n').split('\t'); chosen[rel]=p
for dp,dn,fn in os.walk('/work/devtools/override'):
    for f in fn:
        rel=os.path.relpath(os.path.join(dp,f),'/work/devtools/override'); chosen[rel]=os.path.relpath(os.path.realpath(os.path.join(dp,f)),'/work/main').split('/')[0]
out=collections.Counter(); tot=collections.Counter()
for rel,p in chosen.items():
    path=f'{p}/src/main/java/{rel}'
    if not os.path.exists(os.path.join(root,path)): continue
    pkg='.'.join(rel.split('/')[:-1][:4])
    tot[pkg]+=1
    if path not in build: out[pkg]+=1
inb=sum(tot.values())-sum(out.values())
lines=[f'{inb} of the {sum(tot.values())} classes of the parts (one copy each) are in the build; the others do not compile yet,',
'because classes or members that they call are still missing from the SDK (`sdk/`) or the server, or a class',
'that they use is itself out. The list below counts them by package (part classes out / all); `mvn` in a',
'fresh checkout shows the reasons of the build that the README describes, and every class that compiles',
'joins the build. SDK classes under `sdk/` that do not compile yet are left out of the build the same way.','',
'| package | out / all |','|---|---|']
for pkg in sorted(out): lines.append(f'| {pkg} | {out[pkg]} / {tot[pkg]} |')
import glob
why=[]
for f in sorted(glob.glob('/work/devtools/areas/*.out.txt')):
    for l in open(f):
        if '\t' not in l: continue
        path,reason=l.rstrip('\n').split('\t',1)
        if path not in build and os.path.exists(os.path.join(root,path)): why.append(f'- `{path}`: {reason}')
if why:
    lines+=['','Classes left out for a reason that needs more than the missing SDK:','']+why
# stand-ins
st=[]
sroot=os.path.join(root,'stubs/src/main/java')
pk=collections.defaultdict(list)
for dp,dn,fn in os.walk(sroot):
    for f in fn:
        if f.endswith('.java'): pk[os.path.relpath(dp,sroot).replace('/','.')].append(os.path.join(dp,f))
tops=collections.defaultdict(list)
for p in pk:
    t='.'.join(p.split('.')[:3]) if not p.startswith('javax') else '.'.join(p.split('.')[:2])
    tops[t]+=pk[p]
for t in sorted(tops):
    desc=''
    for f in sorted(tops[t]):
        m=re.search(r'[Ss]tand-in for [^(\n]*?(\([^)]*\))',open(f).read())
        if m: desc=m.group(1)[1:-1]; break
    st.append(f'- `{t}.*`: stand-in for {desc}' if desc else f'- `{t}.*`')
s=open(os.path.join(root,'README.md')).read()
a=s.index('## Stand-ins\n'); b=s.index('## Out of the build\n')
s=s[:a]+'## Stand-ins\n\nOutside code that no registry serves, replaced by small working stand-ins (called members only):\n\n'+('\n'.join(st) if st else 'None yet.')+'\n\n'+s[b:]
a=s.index('## Out of the build\n')
s=s[:a]+'## Out of the build\n\n'+'\n'.join(lines)+'\n'
open(os.path.join(root,'README.md'),'w').write(s)
print('in build',inb,'out',sum(out.values()))
