/*
 * Writes a list of files into a zip archive and extracts a zip archive into a directory, reading
 * from or writing to a File, a content Uri opened through the ContentResolver, or, for extraction,
 * a caller's InputStream. Each public overload only opens and buffers a stream, wraps it in use so
 * it is closed afterwards, and hands it to one private zip or unzip that handles the entries. When
 * the resolver returns no descriptor, the Uri overloads do nothing.
 */
package eu.midetec.android.utils

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class ZipUtils {
    companion object {
        fun zip(zipFile: File, files: List<File>) {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use {
                zip(it, files)
            }
        }

        @Throws(IOException::class)
        fun zip(context: Context, zipFile: Uri, files: List<File>) {
            context.contentResolver.openFileDescriptor(zipFile, "w")?.use { parcelFileDescriptor ->
                parcelFileDescriptor.fileDescriptor?.let { fileDescriptor ->
                    ZipOutputStream(BufferedOutputStream(FileOutputStream(fileDescriptor))).use {
                        zip(it, files)
                    }
                }
            }
        }

        @Throws(IOException::class)
        private fun zip(outStream: ZipOutputStream, files: List<File>) {
            for (file in files) {
                // Entries are named by file name only, so folder structure is flattened, and two
                // files with the same name make ZipOutputStream reject the second as a duplicate
                // entry.
                val entry = ZipEntry(file.name)
                // putNextEntry closes the previous entry, so the bytes copied below go into this
                // entry only; the use block closes the input file, not outStream.
                outStream.putNextEntry(entry)
                BufferedInputStream(FileInputStream(file)).use { fileInputStream ->
                    fileInputStream.copyTo(outStream)
                }
            }
        }

        /**
         * Unzip file to location.
         * @param zipFile File
         * @param location File
         */
        fun unzip(zipFile: File, location: File) {
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use {
                unzip(it, location)
            }
        }

        /**
         * Unzip content URI to location.
         * @param context Context
         * @param zipFile Uri
         * @param location File
         */
        @Throws(IOException::class)
        fun unzip(context: Context, zipFile: Uri, location: File) {
            context.contentResolver.openFileDescriptor(zipFile, "r")?.use { parcelFileDescriptor ->
                parcelFileDescriptor.fileDescriptor?.let { fileDescriptor ->
                    ZipInputStream(BufferedInputStream(FileInputStream(fileDescriptor))).use {
                        unzip(it, location)
                    }
                }
            }
        }

        /**
         * Unzip stream to location
         * @param stream InputStream
         * @param location File
         */
        @Throws(IOException::class)
        fun unzip(stream: InputStream, location: File) {
            // Closing the wrapper also closes the caller's stream.
            ZipInputStream(BufferedInputStream(stream)).use {
                unzip(it, location)
            }
        }

        /**
         * Unzip a stream to a location.
         * @param inStream ZipInputStream
         * @param location File
         * @throws SecurityException
         * @throws IllegalStateException
         */
        @Throws(IOException::class)
        private fun unzip(inStream: ZipInputStream, location: File) {
            // Precondition: the location must be a directory or not exist yet; it is created when
            // missing.
            if (location.exists() && !location.isDirectory) {
                throw IllegalStateException("Location file must be directory or not exist")
            }
            if (!location.isDirectory) {
                location.mkdirs()
            }

            // The trailing separator keeps the prefix check below exact; without it, a location of
            // /data/out would also accept /data/out2/x.
            val canonicalPath = location.canonicalPath.let {
                if (!it.endsWith(File.separator)) {
                    it + File.separator
                } else it
            }

            while (true) {
                // nextEntry returns null once the archive has no more entries.
                val entry = inStream.nextEntry ?: break

                val file = File(canonicalPath, entry.name)
                // An entry name such as ../x that resolves outside the location throws, stopping
                // extraction; files already written stay on disk.
                if (!file.canonicalPath.startsWith(canonicalPath)) {
                    throw SecurityException()
                }

                if (entry.isDirectory) {
                    if (!file.isDirectory) {
                        file.mkdirs()
                    }
                } else {
                    // Parent folders are created because the archive may hold no directory entries
                    // for them, or list them later.
                    file.parentFile?.takeIf { !it.isDirectory }?.mkdirs()
                    // An existing file is overwritten; copyTo stops at the end of the current
                    // entry, not the archive.
                    BufferedOutputStream(FileOutputStream(file)).use { fileOutputStream ->
                        inStream.copyTo(fileOutputStream)
                    }
                }
            }
        }
    }
}
