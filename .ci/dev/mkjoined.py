# Builds /work/devtools/alljoined: one symlink per class, priority 001_com > 003_com > 002_com > 004.. > 016.
import os
root='/work/main'; out='/work/devtools/alljoined'
parts=sorted(d for d in os.listdir(root) if d[:3].isdigit())
order=['001_com','003_com']+[p for p in parts if p not in('001_com','003_com')]
import shutil; shutil.rmtree(out,ignore_errors=True)
seen={}
for p in order:
    base=os.path.join(root,p,'src/main/java')
    for dp,dn,fn in os.walk(base):
        for f in fn:
            if not f.endswith('.java') or '.' in f[:-5]: continue
            rel=os.path.relpath(os.path.join(dp,f),base)
            if rel in seen: continue
            seen[rel]=p
            t=os.path.join(out,rel); os.makedirs(os.path.dirname(t),exist_ok=True)
            os.symlink(os.path.join(dp,f),t)
with open('/work/devtools/choice.tsv','w') as fo:
    for rel,p in sorted(seen.items()): fo.write(f'{rel}\t{p}\n')
print(len(seen))
