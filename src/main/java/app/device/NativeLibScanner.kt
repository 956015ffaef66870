package app.device

import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File
import java.util.zip.ZipFile

/// Detects whether the bundled `libflutter.so` is missing for every ABI the
/// device supports.
object NativeLibScanner {
    /// Extracts the ABI from a zip entry name of the form `lib/<abi>/libflutter.so`.
    fun extractAbi(entryName: String, libraryName: String): String? {
        val parts = entryName.split('/')
        // The name must have exactly three segments. `lib/arm64-v8a/libflutter.so` gives
        // `arm64-v8a`, while `lib/libflutter.so` or a deeper path gives null.
        if (parts.size != 3 || parts[0] != "lib" || parts[1].isEmpty() || parts[2] != libraryName) {
            return null
        }
        return parts[1]
    }

    /// Returns the set of ABIs that carry `libflutter.so` inside the APKs,
    /// or `null` when an APK cannot be read (inconclusive, never a mismatch).
    fun findAbisWithLibrary(apkPaths: List<String>): Set<String>? {
        val abis = mutableSetOf<String>()
        try {
            // One unreadable APK makes the whole result null, even when the other APKs were read.
            apkPaths.forEach { apk ->
                ZipFile(apk).use { zip ->
                    zip.entries().asSequence().forEach { entry ->
                        extractAbi(entry.name, LIBRARY_NAME)?.let { abis.add(it) }
                    }
                }
            }
        } catch (e: Throwable) {
            return null
        }
        return abis
    }

    /// Paths of the installed APK set: the base APK plus any splits.
    fun getApkPaths(info: ApplicationInfo): List<String> {
        val paths = mutableListOf<String>()
        // The base APK comes first, then the splits. Null or empty entries are skipped.
        info.sourceDir?.takeIf { it.isNotEmpty() }?.let { paths.add(it) }
        info.splitSourceDirs?.forEach { dir ->
            if (!dir.isNullOrEmpty()) {
                paths.add(dir)
            }
        }
        return paths
    }

    fun describeInstallation(info: ApplicationInfo): String {
        // This never throws; any failure gives the fixed fallback text.
        return try {
            val apks = getApkPaths(info)
            val abisWithLib = findAbisWithLibrary(apks)
            val abisStr = abisWithLib?.let { "=$it" } ?: "=unreadable"
            val device = Build.SUPPORTED_ABIS?.toList().orEmpty()
            val hasLib = hasExtractedLibrary(info)
            val dir = info.nativeLibraryDir
            "device=$device extracted=$hasLib nativeLibraryDir=$dir apks=${apks.size} apkAbis$abisStr"
        } catch (e: Throwable) {
            "installation state unreadable"
        }
    }

    fun hasExtractedLibrary(info: ApplicationInfo): Boolean {
        val dir = info.nativeLibraryDir
        // A null or empty directory counts as not extracted.
        return dir != null && dir.isNotEmpty() && File(dir, LIBRARY_NAME).exists()
    }

    /// Returns true when `libflutter.so` was not extracted and no ABI that
    /// carries it inside the installed APKs is supported by the device.
    /// Returns false on any failure (inconclusive, not a definitive mismatch).
    fun isAbiMismatch(info: ApplicationInfo): Boolean {
        return try {
            val extracted = hasExtractedLibrary(info)
            val apks = getApkPaths(info)
            val device = Build.SUPPORTED_ABIS?.toList().orEmpty()
            isAbiMismatchForApks(extracted, apks, device)
        } catch (e: Throwable) {
            false
        }
    }

    // True when the library was not extracted and none of the ABIs carrying it
    // is supported by the device.
    fun hasNoMatchingAbi(
        extracted: Boolean,
        abisCarryingLibrary: Set<String>,
        supportedAbis: List<String>
    ): Boolean {
        if (extracted) return false
        // No ABIs reported: trust the installation rather than false-positive.
        if (supportedAbis.isEmpty()) return false
        // Readable APKs that carry the library for no ABI count as a mismatch.
        if (abisCarryingLibrary.isEmpty()) return true
        // Example: carrying {x86_64} on a device listing [arm64-v8a, armeabi-v7a] gives true.
        // Adding x86_64 to the device list gives false.
        return abisCarryingLibrary.none { it in supportedAbis }
    }

    /// Variant that takes pre-fetched APK paths.
    fun isAbiMismatchForApks(
        extracted: Boolean,
        apkPaths: List<String>,
        supportedAbis: List<String>,
    ): Boolean {
        // An extracted library means there is no mismatch.
        if (extracted) return false
        // An empty path list is inconclusive and gives false. Readable APKs without the library
        // give true instead.
        if (supportedAbis.isEmpty() || apkPaths.isEmpty()) return false
        // A null result means an APK could not be read, so it counts as inconclusive.
        val apkAbis = findAbisWithLibrary(apkPaths) ?: return false
        return hasNoMatchingAbi(false, apkAbis, supportedAbis)
    }

    private const val LIBRARY_NAME = "libflutter.so"
}
