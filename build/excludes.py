#!/usr/bin/env python3
"""Rewrites the pom's not-yet exclude list: every file under src/main/java not named in the given file
(one path a line, the files that compile) and not in the out-for-good list."""
import os, re, subprocess, sys
ok = set(l.strip() for l in open(sys.argv[1]) if l.strip())
pom = open('pom.xml').read()
forgood = set(re.findall(r'<exclude>([^<]+)</exclude>', pom.split('<!-- BEGIN out-for-good -->')[1].split('<!-- END out-for-good -->')[0]))
files = sorted(subprocess.run(['git', 'ls-files', 'src/main/java'], capture_output=True, text=True).stdout.split())
files += sorted(subprocess.run(['git', 'ls-files', '--others', '--exclude-standard', 'src/main/java'], capture_output=True, text=True).stdout.split())
notyet = [f[len('src/main/java/'):] for f in files if f.endswith('.java') and os.path.exists(f) and f not in ok and f[len('src/main/java/'):] not in forgood]
body = ''.join(f'            <exclude>{f}</exclude>\n' for f in notyet)
pom = re.sub(r'(<!-- BEGIN not-yet -->\n).*?(\s*<!-- END not-yet -->)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(notyet), 'files not in the build yet')
