/*
 * Answers Flutter method-channel calls for app self-update. It checks and requests permission to
 * install unknown apps, verifies a downloaded APK's signers against the installed app, installs it
 * through a PackageInstaller session, and reports the device ABIs and the installed version code.
 * verifyApk and install run on a new daemon thread and post their value back to the main looper;
 * the other calls answer synchronously. Outcomes are status strings, booleans, null or numbers;
 * only unknown methods get notImplemented.
 */
package app.device

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Method-channel handler that checks downloaded update APKs against the
 * installed app's signing certificates and installs them via PackageInstaller.
 */
internal class UpdateInstaller(private val activity: Activity) {

  fun handleCall(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    when (call.method) {
      "canInstall" -> {
        result.success(canInstallPackages())
      }

      "requestInstallPermission" -> {
        result.success(requestInstallPermission())
      }

      "verifyApk" -> {
        val path = call.argument<String>("path")
        // Any Throwable that escapes verifyApk, including an Error its own catch does not handle,
        // is answered with "unreadable".
        runOffThread(result, "unreadable") { verifyApk(path) }
      }

      "install" -> {
        val path = call.argument<String>("path")
        // A null reply means the session was committed, not that installation finished. The final
        // status arrives later as the broadcast built by createStatusIntent.
        runOffThread(result, "sessionFailed") { installApk(path) }
      }

      "supportedAbis" -> {
        // A null array becomes an empty list, so the channel always receives a list.
        result.success(Build.SUPPORTED_ABIS?.toList() ?: emptyList<String>())
      }

      "installedVersionCode" -> {
        result.success(installedVersionCode())
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  /** Cheap capability check (no picker, no parse). */
  private fun canInstallPackages(): Boolean {
    // Below API 26 there is no per-app install permission to query, so installing is reported as
    // allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    return try {
      activity.packageManager.canRequestPackageInstalls()
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Returns "ok" when the APK at [path] can be parsed and one of its signing
   * certificates matches the installed app, "signatureMismatch" when none
   * matches, and "unreadable" otherwise.
   */
  private fun verifyApk(path: String?): String {
    if (path.isNullOrEmpty()) return "unreadable"
    return try {
      val pm = activity.packageManager
      val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          PackageManager.GET_SIGNING_CERTIFICATES
        } else {
          @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
      // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
      val archiveInfo = pm.getPackageArchiveInfo(path, flags) ?: return "unreadable"

      val archiveSigs = signaturesOf(archiveInfo)
      when {
        // An APK with no readable signers is reported as unreadable, not as a mismatch.
        archiveSigs.isEmpty() -> "unreadable"
        matchesSignatures(archiveSigs) -> "ok"
        else -> "signatureMismatch"
      }
    } catch (e: Exception) {
      "unreadable"
    }
  }

  /** Opens the unknown-sources settings screen: true when opened, null otherwise. */
  private fun requestInstallPermission(): Boolean? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
    return try {
      val uri = Uri.parse("package:${activity.packageName}")
      val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
      // When no activity handles the settings screen, the result is null instead of an exception
      // from startActivity.
      if (intent.resolveActivity(activity.packageManager) == null) return null
      activity.startActivity(intent)
      true
    } catch (e: Exception) {
      null
    }
  }

  /** Stages the APK as a committed install session. Null on success, else noFile or sessionFailed. */
  private fun installApk(path: String?): String? {
    if (path.isNullOrEmpty()) return "noFile"
    val apk = File(path)
    // A missing path, a directory or an empty file yields noFile before any session is created.
    if (!apk.isFile || apk.length() <= 0L) return "noFile"

    var session: PackageInstaller.Session? = null
    // A value of -1 tells the catch block that no session exists yet, so there is nothing to
    // abandon.
    var sessionId = -1
    return try {
      val installer = activity.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      params.setAppPackageName(activity.packageName)
      sessionId = installer.createSession(params)
      session = installer.openSession(sessionId)
      session.openWrite("tunvio-update.apk", 0, apk.length()).use { out ->
        apk.inputStream().use { input -> input.copyTo(out) }
        // fsync flushes the written bytes to storage before commit hands the session to the
        // system.
        session.fsync(out)
      }
      session.commit(createStatusIntent(sessionId).intentSender)
      runCatching { session.close() }
      null
    } catch (e: Exception) {
      // On failure the session is closed and, once created, abandoned so its staged data is
      // dropped. Errors during this cleanup are ignored.
      session?.let { runCatching { it.close() } }
      if (sessionId >= 0) {
        runCatching { activity.packageManager.packageInstaller.abandonSession(sessionId) }
      }
      "sessionFailed"
    }
  }

  private fun createStatusIntent(sessionId: Int): PendingIntent {
    val flags =
      PendingIntent.FLAG_UPDATE_CURRENT or
        // From API 31 a PendingIntent must declare its mutability. Mutable lets the installer add
        // status extras to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    // sessionId serves as the request code, so each session gets a distinct PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
    return PendingIntent.getBroadcast(
      activity,
      sessionId,
      Intent("io.caldedex.app.INSTALL_STATUS").setPackage(activity.packageName),
      flags,
    )
  }

  /** Installed versionCode, or 0 when it cannot be read. */
  private fun installedVersionCode(): Long {
    return try {
      val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
      // From API 28 the version code is a long that includes versionCodeMajor; older releases only
      // have the int versionCode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else {
        @Suppress("DEPRECATION") pi.versionCode.toLong()
      }
    } catch (e: Exception) {
      0L
    }
  }

  @Throws(PackageManager.NameNotFoundException::class)
  private fun matchesSignatures(archiveSigs: List<ByteArray>): Boolean {
    val pm = activity.packageManager

    // From API 28 the package manager checks each raw X.509 certificate against the installed
    // package's signing certificates. A single match is enough.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (archiveSigs.isEmpty()) return false
      for (archiveSig in archiveSigs) {
        if (
          pm.hasSigningCertificate(
            activity.packageName,
            archiveSig,
            PackageManager.CERT_INPUT_RAW_X509,
          )
        ) {
          return true
        }
      }

      return false
    }

    // Before API 28 the installed signatures are compared byte for byte with the archive's. A null
    // signature array counts as no match.
    val installed =
      @Suppress("DEPRECATION")
      pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES).signatures?.mapNotNull { it?.toByteArray() }
        ?: return false
    if (archiveSigs.isEmpty()) return false
    return archiveSigs.any { archive -> installed.any { it.contentEquals(archive) } }
  }

  private fun signaturesOf(packageInfo: PackageInfo): List<ByteArray> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = packageInfo.signingInfo ?: return emptyList()
      // With several signers, all current signers are compared. With one signer, its whole
      // certificate history is compared, so older certificates in the APK's lineage can also
      // match.
      return if (signingInfo.hasMultipleSigners()) {
        signingInfo.apkContentsSigners
      } else {
        signingInfo.signingCertificateHistory
      }?.mapNotNull { it?.toByteArray() } ?: emptyList()
    }
    @Suppress("DEPRECATION")
    return packageInfo.signatures?.mapNotNull { it?.toByteArray() } ?: emptyList()
  }

  private companion object {
    /** Runs [block] off the main thread and posts its value, or [fallback] if it throws. */
    private fun runOffThread(
      result: MethodChannel.Result,
      fallback: Any?,
      block: () -> Any?,
    ) {
      // Posting through a main-looper handler makes the reply happen on the main thread, whichever
      // thread ran the block.
      val mainHandler = Handler(Looper.getMainLooper())
      try {
        // Each call starts its own daemon thread without a pool, so concurrent calls run in
        // parallel.
        val worker = Thread({ runAndPost(block, fallback, mainHandler, result) }, "tunvio-installer")
        worker.isDaemon = true
        worker.start()
      } catch (e: Throwable) {
        // The worker could not be started; answer with the fallback directly.
        result.success(fallback)
      }
    }

    private fun runAndPost(
      block: () -> Any?,
      fallback: Any?,
      mainHandler: Handler,
      result: MethodChannel.Result,
    ) {
      val outcome = try {
        block()
      } catch (t: Throwable) {
        fallback
      }
      // Whether block returns or throws, exactly one value is posted, so the result is answered
      // once block ends.
      mainHandler.post { deliver(result, outcome) }
    }

    private fun deliver(
      result: MethodChannel.Result,
      outcome: Any?,
    ) {
      result.success(outcome)
    }
  }
}
