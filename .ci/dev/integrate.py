# Fixpoint: candidates = part files listed in areas/*.txt + every sdk/ and stubs/ file.
# Compile the candidates alone (no sourcepath); drop files with errors; repeat until 0 errors.
# Writes /work/devtools/build.txt, and /work/devtools/dropped.txt with the files dropped.
import glob,os,subprocess,re,sys
root=os.environ.get('INTEG_ROOT','/work/main')
cand=set()
# every chosen part class (alljoined, override first) is a candidate too
ch={}
for base in ['/work/devtools/alljoined','/work/devtools/override']:
    for dp,dn,fn in os.walk(base):
        for f in fn:
            if f.endswith('.java'):
                ch[os.path.relpath(os.path.join(dp,f),base)]=os.path.relpath(os.path.realpath(os.path.join(dp,f)),'/work/main')
for rel,real in ch.items():
    if os.path.exists(os.path.join(root,real)): cand.add(real)
for d in ('sdk/src/main/java','stubs/src/main/java'):
    for dp,dn,fn in os.walk(os.path.join(root,d)):
        for f in fn:
            if f.endswith('.java'): cand.add(os.path.relpath(os.path.join(dp,f),root))
cp=open('/work/devtools/cp.txt').read().strip()
dropped=[]
out='/tmp/integ'; os.makedirs(out,exist_ok=True)
for it in range(40):
    open(out+'/files.txt','w').write('\n'.join(sorted(cand))+'\n')
    subprocess.run('rm -rf %s/classes && mkdir -p %s/classes'%(out,out),shell=True)
    r=subprocess.run(['javac','-nowarn','-encoding','UTF-8','-Xmaxerrs','100000','-proc:none','-implicit:none','-d',out+'/classes','-cp',cp,'@'+out+'/files.txt'],cwd=root,capture_output=True,text=True)
    errs=r.stderr
    bad=set(m.group(1) for m in re.finditer(r'^(\S+\.java):\d+: error:',errs,re.M))
    print('iter',it,'cand',len(cand),'errors',errs.count(': error:'),'bad files',len(bad)); sys.stdout.flush()
    if r.returncode==0: break
    if not bad:
        print(errs[:3000]); sys.exit(1)
    cand-=bad; dropped+=sorted(bad)
open('/work/devtools/build.txt','w').write('\n'.join(sorted(cand))+'\n')
open('/work/devtools/dropped.txt','w').write('\n'.join(dropped)+'\n')
print('build.txt:',len(cand),'dropped',len(dropped))
