package app.device

import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeoutException

/** Classifies download/upload failures into short failure kinds. */
internal object ErrorClassifier {
  /**
   * Failure kind for [error]: the first SMB status in its cause chain decides;
   * otherwise an I/O error or timeout anywhere in the chain means "offline".
   */
  fun classifyError(error: Throwable): String {
    // The identity set ends the walk on cyclic cause chains.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var offline = false
    var current: Throwable? = error
    while (current != null && seen.add(current)) {
      // The first SMBApiException in the chain decides the kind, even when an IOException came before it.
      if (current is SMBApiException) return classifyNativeStatus(current.statusCode)
      if (current is IOException || current is TimeoutException) offline = true
      current = current.cause
    }
    return when {
      offline -> "offline"
      // Only reached when the chain holds no I/O error or timeout; only the outermost error is
      // tested.
      error is IllegalArgumentException -> "invalid"
      else -> "remote"
    }
  }

  /** Maps an SMB NTSTATUS to a failure kind. */
  private fun classifyNativeStatus(status: Long): String =
    when (status) {
      NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.value, NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.value -> "missing"
      NtStatus.STATUS_LOGON_FAILURE.value -> "auth"
      NtStatus.STATUS_ACCESS_DENIED.value -> "denied"
      NtStatus.STATUS_DISK_FULL.value -> "full"
      NtStatus.STATUS_OBJECT_NAME_COLLISION.value -> "exists"
      else -> "remote"
    }
}
