// Runs in Maven's generate-sources phase (gmavenplus): puts every resolved AAR's classes on the
// class path (by unzipping them into target/classes) and compiles app + library resources with aapt.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def appPackage = project.properties['r.package']
def extraPackages = project.properties['r.extra.packages'].tokenize(':')

def unzip = { File zip, File dest ->
  new ZipFile(zip).withCloseable { z ->
    z.entries().findAll { !it.directory && it.name != 'module-info.class' }.each { e ->
      def out = new File(dest, e.name)
      out.parentFile.mkdirs()
      out.withOutputStream { it << z.getInputStream(e) }
      out.setLastModified(e.time)
    }
  }
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.artifactId }.each { a ->
  def dir = new File(target, "aar/${a.groupId}_${a.artifactId}_${a.version}")
  def done = new File(dir, '.unpacked')
  if (!done.exists()) {
    unzip(a.file, dir)
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: [])
    jars.findAll { it.name.endsWith('.jar') && it.isFile() }.each { unzip(it, classes) }
    done.createNewFile()
  }
  if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res').path
  def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
  if (m.find()) packages << m.group(1)
}

rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-S', "${project.basedir}/src/main/res", '-A', "${project.basedir}/src/main/assets"] +
          resDirs.collectMany { ['-S', it] } +
          ['-J', rDir.path, '-F', apk.path,
           '--extra-packages', ((packages + extraPackages).unique() - appPackage).join(':')]
log.info("aapt: ${resDirs.size()} library res dirs, R packages: ${packages.size() + extraPackages.size() + 1}")
def rc = new ProcessBuilder(cmd*.toString()).inheritIO().start().waitFor()
if (rc != 0) throw new IllegalStateException("aapt failed (exit $rc): ${cmd.join(' ')}")
project.addCompileSourceRoot(rDir.path)
// library stand-ins (README) compile with the main code
project.addCompileSourceRoot(new File(project.basedir, 'stubs/lib').path)
// server stand-ins (README) compile with the tests, which start them on loopback ports
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs/servers').path)

// Robolectric binary-resources mode reads this from the test class path
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_resource_apk=${apk.path}
android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml
android_merged_assets=${project.basedir}/src/main/assets
android_custom_package=${appPackage}
"""
