# Compiles EVERY class (one copy of each part class from alljoined + override, all sdk/ and stubs/) in one javac run.
# Writes /work/devtools/full/errors.txt and /work/devtools/full/<area>.txt (errors in files of that area's packages),
# and prints per-area counts. Run: python3 /work/devtools/fullcheck.py
import os,re,subprocess,collections
root='/work/main'; out='/work/devtools/full'; os.makedirs(out,exist_ok=True)
files={}
for base in ['/work/devtools/alljoined','/work/devtools/override',root+'/stubs/src/main/java',root+'/sdk/src/main/java']:
    for dp,dn,fn in os.walk(base):
        for f in fn:
            if f.endswith('.java') and '.' not in f[:-5]:
                rel=os.path.relpath(os.path.join(dp,f),base); files[rel]=os.path.join(dp,f)
open(out+'/files.txt','w').write('\n'.join(files.values())+'\n')
cp=open('/work/devtools/cp.txt').read().strip()
subprocess.run('rm -rf /tmp/fullclasses; mkdir -p /tmp/fullclasses',shell=True)
r=subprocess.run(['javac','-nowarn','-encoding','UTF-8','-Xmaxerrs','1000000','-proc:none','-d','/tmp/fullclasses','-cp',cp,'@'+out+'/files.txt'],capture_output=True,text=True,cwd=root)
open(out+'/errors.txt','w').write(r.stderr)
AREAS=[('foundation',r'com/eldanex/(common|entity|event|system|cache|json|xml)/|com/eldanex/server/(common|storage|system|event|log|timer|jmx|ha|utils|hibernate|lock)/|evsara/(common|admin)/'),
('security',r'com/eldanex/(security|user|role|license|localization|analytics|branding|credentials|preference|usertype)/|com/eldanex/server/(security|user|role|license|preference|usertype|jaas|localization|analytics|branding)/|com/weldero/(oauth2|otds)/'),
('asset',r'com/eldanex/(asset|content|links|lightbox|set|recent|embedded|transfer)/|com/eldanex/server/(asset|content|links|lightbox|set|recent|embedded|upgrade|uoi|transfer|legacy)/|evsara/(uoi|imprt|storage)/'),
('metadata',r'com/eldanex/(metadata|vocabulary|rulesengine|admin)/|com/eldanex/server/(metadata|vocabulary|adminimport|rulesengine)/|evsara/(bulkedit|fielded)/'),
('search',r'com/eldanex/(search|solr|container|manageddirectory)/|com/eldanex/server/(search|container|manageddirectory)/'),
('transformer',r'com/eldanex/(transformer|video|export|dmts|reports|report|gateway)/|com/eldanex/server/(transformer|video|export|transcode|reports|report|gateway)/|net/telestream/'),
('jobs',r'com/weldero/|com/eldanex/server/scheduler/'),
('review',r'com/eldanex/(reviewjob|creativereview|bpm|workflow|notifications|hightail)/|com/eldanex/server/(reviewjob|creativereview|bpm|workflow|notifications|hightail)/|evsara/(workflow|xmlds)/'),
('tools',r'com/eldanex/server/tools/|com/eldanex/bulkdataloader/|evsara/application/')]
blocks=re.split(r'\n(?=\S+\.java:\d+: error:)','\n'+r.stderr)
per=collections.defaultdict(list); perfile=collections.defaultdict(collections.Counter)
for b in blocks:
    m=re.match(r'(\S+\.java):\d+: error:',b)
    if not m: continue
    p=m.group(1); a='other'
    for name,rx in AREAS:
        if re.search(rx,p): a=name; break
    per[a].append(b); perfile[a][p]+=1
for a in per:
    with open(f'{out}/{a}.txt','w') as f:
        f.write('# errors per file\n'+''.join(f'{n}\t{p}\n' for p,n in perfile[a].most_common())+'\n# messages\n'+'\n'.join(per[a]))
print('total errors',sum(len(v) for v in per.values()),'files',len(files))
for a,_ in AREAS+[('other','')]: print(a,len(per.get(a,[])),'errors in',len(perfile.get(a,{})),'files')
