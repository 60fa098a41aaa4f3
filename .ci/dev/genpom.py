# Regenerates the joined-parts region of /work/main/pom.xml from /work/devtools/areas/*.txt
import os,glob,collections,re
root=os.environ.get('INTEG_ROOT','/work/main')
files=set()
for f in ['/work/devtools/build.txt']:
    for l in open(f):
        l=l.strip()
        if l and os.path.exists(os.path.join(root,l)): files.add(l)
# part -> dir -> set(names)
byp=collections.defaultdict(lambda: collections.defaultdict(set))
for l in files:
    m=re.match(r'([^/]+(?:/[^/]+)?)/src/main/java/(.*)/([^/]+)$',l)
    part,d,n=m.group(1),m.group(2),m.group(3)
    byp[part][d].add(n)
# all copies of each class
copies=collections.defaultdict(list)
for p in sorted(os.listdir(root)):
    if not p[:3].isdigit(): continue
    base=os.path.join(root,p,'src/main/java')
    for dp,dn,fn in os.walk(base):
        for f in fn:
            if f.endswith('.java') and '.' not in f[:-5]:
                copies[os.path.relpath(os.path.join(dp,f),base)].append(p)
out=[]
order=sorted(byp, key=lambda p:(p not in('sdk','stubs'),p))
for part in order:
    dirs=byp[part]
    src=f'{part}/src/main/java'
    inc=[]
    for d in sorted(dirs):
        names=dirs[d]
        present=[f for f in os.listdir(os.path.join(root,src,d)) if f.endswith('.java')]
        allnames=set(f for f in present if '.' not in f[:-5])
        if part in ('sdk','stubs'): inc=['**/*.java']; break
        if len(allnames)==len(present) and names>=allnames: inc.append(f'{d}/*.java')
        else: inc+= [f'{d}/{n}' for n in sorted(names)]
    pid=part.split('/')[0]
    out.append(f'''          <execution>
            <id>join-{pid}</id><phase>generate-sources</phase><goals><goal>copy-resources</goal></goals>
            <configuration><outputDirectory>${{joined.src}}</outputDirectory>
              <resources><resource><directory>{src}</directory>
                <includes>''')
    out+= [f'                  <include>{i}</include>' for i in inc]
    out.append('''                </includes>
              </resource></resources></configuration>
          </execution>''')
left=[]
for l in sorted(files):
    m=re.match(r'(\d\d\d_\w+)/src/main/java/(.*)$',l)
    if not m: continue
    others=[p for p in copies[m.group(2)] if p!=m.group(1)]
    if others: left.append(f'      {m.group(2)}: built from {m.group(1)}; left out: {", ".join(others)}')
s=open(os.path.join(root,'pom.xml')).read()
b='          <!-- BEGIN joined parts: generated from the classes that compile -->\n'; e='          <!-- END joined parts -->\n'
i=s.index(b)+len(b); j=s.index(e)
s=s[:i]+'\n'.join(out)+'\n'+s[j:]
b2='    Copies left out of the build (the copy built is named first):\n'; e2='  -->\n'
i=s.index(b2)+len(b2); j=s.index(e2,i)
s=s[:i]+('\n'.join(left)+'\n' if left else '      (none yet)\n')+s[j:]
open(os.path.join(root,'pom.xml'),'w').write(s)
print(len(files),'files,',len(left),'with copies left out')
