/*
 * Declares storage for text files addressed by filename, supporting whole-file or appended writes,
 * reads, deletion, regex-based listing and clearing everything.
 */
package com.usercentrics.sdk.cache

interface FileCache {
    companion object {}

    fun clear()

    fun deleteFile(filename: String)

    fun writeFile(filename: String, content: String)

    fun createFile(filename: String)

    fun appendFile(filename: String, content: String)

    fun listFiles(regex: String): List<String>
    fun getFile(filename: String): String
}
