// Android build steps that Maven lacks, run by gmavenplus at `initialize`:
// 1. puts each resolved AAR's classes.jar (and libs/*.jar) on the class paths, in the AAR's scope;
// 2. links the AARs' and the app's resources with aapt2 into target/resources.ap_, with R classes
//    for the libraries (the checked-in R classes of the app and RecyclerView stay as source);
// 3. tells Robolectric where the binary resources and the manifest are;
// 4. sets the source roots: the app's code (less TripAdapter.kt, which nothing uses), the
//    generated R classes and the sign-in stand-in; the test stand-ins join the test sources.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)

def unzip(File zip, File dest) {
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) f.mkdirs() else { f.parentFile.mkdirs(); f.bytes = z.getInputStream(e).bytes }
        }
    }
}

def run(List<String> cmd) {
    def p = cmd.execute()
    def out = new StringBuffer()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new RuntimeException("${cmd.join(' ')} failed:\n$out")
}

// 1. AAR classes
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resolved = new LinkedHashSet(project.@resolvedArtifacts ?: project.artifacts)
def aars = resolved.findAll { it.type == 'aar' }
def unpacked = []
aars.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}")
    if (!dir.exists()) unzip(a.file, dir)
    unpacked << dir
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.findAll { it.exists() }.eachWithIndex { f, i ->
        def j = new DefaultArtifact(a.groupId, a.artifactId + (i == 0 ? '' : '-' + f.name - '.jar'), a.version,
                a.scope, 'jar', null, jarHandler)
        j.file = f
        resolved << j
    }
}
resolved.removeAll(aars)
project.setResolvedArtifacts(resolved)

// 2. Resources
def aapt = new File(target, 'aapt'); aapt.mkdirs()
def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
def zips = []
def packages = []
unpacked.each { dir ->
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        def z = new File(aapt, dir.name + '.zip')
        if (!z.exists()) run(['aapt2', 'compile', '--dir', res.path, '-o', z.path])
        zips << z
    }
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0)
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}
def appZip = new File(aapt, 'app.zip')
run(['aapt2', 'compile', '--dir', new File(base, 'src/main/res').path, '-o', appZip.path])
def apk = new File(target, 'resources.ap_')
def link = ['aapt2', 'link', '-I', '/usr/share/android-framework-res/framework-res.apk',
            '--manifest', new File(base, 'src/main/AndroidManifest.xml').path,
            '--auto-add-overlay', '--no-version-vectors', zips[0].path]
zips.drop(1).each { link += ['-R', it.path] }
link += ['-R', appZip.path, '--extra-packages', packages.unique().join(':'), '--java', gen.path, '-o', apk.path]
run(link)
new File(gen, 'in/dando/app/R.java').delete()
new File(gen, 'androidx/recyclerview/R.java').delete()

// 3. Robolectric's view of the app
def assets = new File(target, 'assets'); assets.mkdirs()
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${apk.path}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${assets.path}
android_custom_package=in.dando.app
"""

// 4. Source roots
def main = new File(target, 'main-src')
main.deleteDir()
def src = new File(base, 'src/main/java').toPath()
src.toFile().eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name == 'TripAdapter.kt') return
    def to = new File(main, src.relativize(f.toPath()).toString())
    to.parentFile.mkdirs(); to.bytes = f.bytes
}
project.compileSourceRoots.clear()
[main, gen, new File(base, 'stubs/firebase')].each { project.addCompileSourceRoot(it.path) }
['stubs/backend', 'stubs/shadows'].each { project.addTestCompileSourceRoot(new File(base, it).path) }
