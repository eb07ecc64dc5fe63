// Runs in generate-sources (gmavenplus). Maven puts no AAR on a class path, so this:
// 1. unpacks each AAR dependency under target/aars;
// 2. adds its classes.jar and libs/*.jar to the project's artifacts, in the AAR's own scope;
// 3. runs Debian's aapt over src/main/res and the AARs' res/ to write R (com.valvano.imms.R and
//    each AAR's own package) and the resource apk that Robolectric loads.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def ant = new groovy.ant.AntBuilder()
ant.project.buildListeners.each { it.messageOutputLevel = 0 }

def extra = []
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}.${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        // This aapt rejects <id name="x"/> in values files; <item type="id"> says the same.
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachDirMatch(~/values.*/) { vd ->
            vd.eachFileMatch(~/.*\.xml/) { f ->
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
    }
    def jars = []
    if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
    if (new File(dir, 'libs').exists()) new File(dir, 'libs').eachFileMatch(~/.*\.jar/) { jars << it }
    jars.eachWithIndex { jar, i ->
        def na = new DefaultArtifact(a.groupId, "${a.artifactId}-classes${i}", a.version, a.scope, 'jar', null, handler)
        na.file = jar
        extra << na
    }
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) {
        resDirs << res
        def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        packages << m[0][1]
    }
}
def all = new LinkedHashSet(project.artifacts)
all.addAll(extra)
project.setResolvedArtifacts(all)
project.setArtifactFilter(null)

def base = project.basedir
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-m',
           '-J', gen.path, '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (new File(base, 'src/main/assets').exists()) cmd += ['-A', new File(base, 'src/main/assets').path]
cmd += ['-I', project.properties['framework.res'], '-F', apk.path]
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    throw new RuntimeException("aapt failed:\n" + out + err)
}
project.addCompileSourceRoot(gen.path)

// Robolectric reads this to load binary resources from the apk.
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.path}\n" +
        "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_merged_assets=${new File(base, 'src/main/assets').path}\n" +
        "android_custom_package=com.valvano.imms\n"
