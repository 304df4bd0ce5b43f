// Stand-in for the host IDE's path utilities.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

fun Path.createFile(): Path = Files.createFile(Files.createDirectories(parent).resolve(fileName))

fun Path.isFile() = Files.isRegularFile(this)

fun Path.lastModified(): FileTime = Files.getLastModifiedTime(this)
