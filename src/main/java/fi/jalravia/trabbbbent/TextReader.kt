/*
 * Reads a whole stream as text in the given encoding, line by line, so every line ending becomes
 * \n, including one after the last line; use closes the stream when done.
 */
package fi.jalravia.trabbbbent

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object TextReader {
    fun readText(inputStream: InputStream, encoding: String): String {
        BufferedReader(
            InputStreamReader(inputStream, encoding)
        ).use { br ->
            val sb = StringBuilder()
            var line: String?
            while (br.readLine().also { line = it } != null) {
                sb.append(line)
                sb.append("\n")
            }
            return sb.toString()
        }
    }
}
