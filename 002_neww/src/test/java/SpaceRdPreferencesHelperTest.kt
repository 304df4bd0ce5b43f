/*
 * Runs the preferences helper against real files under the per-user config root, which is deleted
 * before each test. The tests cover saving flags and reading a project back from
 * recentProjects.xml, choosing among product config folders and filtering their lines, and reading
 * with no config root at all.
 */
package com.intellij.space.gateway.web.flow.neww

import com.intellij.ide.ui.LafManager
import com.intellij.openapi.application.PathManager
import java.awt.Rectangle
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SpaceRdPreferencesHelperTest {
  private val root = Paths.get(PathManager.getDefaultConfigPathFor(""))
  private val lafs = LafManager.getInstance().installedLookAndFeels

  @BeforeEach
  fun clean() {
    root.toFile().deleteRecursively()
  }

  private fun write(file: String, text: String) = root.resolve(file).also { Files.createDirectories(it.parent) }.toFile().writeText(text)

  /**
   * One recentProjects entry: the project path as key, its open timestamp, and optional extra
   * option XML such as window bounds.
   */
  private fun entry(path: String, time: Int, bounds: String = "") =
    """<entry key="$path"><value><RecentProjectMetaInfo><option name="projectOpenTimestamp" value="$time"/>$bounds</RecentProjectMetaInfo></value></entry>"""

  @Test
  fun `saves preferences and reads the project's back`() {
    // lafs[1] is the Dark entry of the installed looks and feels.
    SpaceRdPreferencesHelper.savePreferences("1", mapOf("ui.new" to "true"), mapOf("idea.x" to "5"), lafs[1])
    // The registry file holds each flag as a key line followed by a value line.
    assertTrue(root.resolve("JetBrainsClient1/early-access-registry.txt").toFile().readText().startsWith("ui.new\ntrue\n"))
    val bounds = """<option name="windowBounds"><Rectangle><option name="width" value="800"/></Rectangle></option>"""
    write("JetBrainsClient1/options/recentProjects.xml", """<application><component><option name="additionalInfo"><map>
      ${entry("/p/alpha", 300)}${entry("/p/Beta", 200, bounds)}</map></option></component></application>""")
    // The name beta must match the stored path /p/Beta, so the lookup is expected to ignore case.
    val info = SpaceRdPreferencesHelper.getProjectInfo("1", "beta", null, false)
    assertEquals("true", info.backendPlatformFlags["ui.new"])
    assertEquals(mapOf("idea.x" to "5"), info.ideaFlags)
    assertEquals(lafs[1], info.laf)
    // Only the width is stored, so x, y and height come back as 0.
    assertEquals(200L to Rectangle(0, 0, 800, 0), info.startTimestamp to info.frameBounds)
    // An unknown project is expected to get 300, the larger of the two stored timestamps.
    assertEquals(300L, SpaceRdPreferencesHelper.getProjectInfo("1", "other", null, false).startTimestamp)
  }

  @Test
  fun `a product's newest config folder gives its flags and options, well-formed lines only`() {
    write("JetBrainsClient1/idea.properties", "a=0")
    write("IntelliJIdea2023.1/idea.properties", "a=old")
    // The 2023.1 folder is made the oldest, so the lower-case 2024.1 folder must be chosen for IU.
    Files.setLastModifiedTime(root.resolve("IntelliJIdea2023.1"), FileTime.fromMillis(0))
    write("intellijidea2024.1/idea.properties", "#a=0\na=1\nb=x=y\nc")
    write("intellijidea2024.1/early-access-registry.txt", "k\nv\ndangling")
    write("intellijidea2024.1/options/laf.xml", """<application><component><laf class-name="x"/></component></application>""")
    val info = SpaceRdPreferencesHelper.getProjectInfo("1", "p", "IU", false)
    // The comment line, b=x=y and c are dropped, and so is the dangling registry key.
    assertEquals(mapOf("a" to "1") to mapOf("k" to "v"), info.ideaOptionsUpdated to info.backendPlatformFlags)
    // The class name x matches no theme, so the Light entry is expected.
    assertEquals(lafs.single { it.name == "Light" }, info.laf)
    assertEquals(emptyMap<String, String>(), SpaceRdPreferencesHelper.getProjectInfo("1", "p", "XX", false).ideaOptionsUpdated)
    // Counts this process's open file descriptors; 20 more reads must not each leave one open.
    val openFiles = { Paths.get("/proc/self/fd").toFile().list()!!.size }
    val before = openFiles()
    repeat(20) { SpaceRdPreferencesHelper.getProjectInfo("1", "p", "IU", false) }
    assertTrue(openFiles() < before + 20)
  }

  @Test
  fun `with no config root only the name, the time and the current look and feel are given`() {
    val info = SpaceRdPreferencesHelper.getProjectInfo("1", "p", null, false)
    assertEquals(SpaceProjectInfo("p", info.startTimestamp, laf = LafManager.getInstance().currentLookAndFeel), info)
    assertTrue(System.currentTimeMillis() - info.startTimestamp < 5000)
  }
}
