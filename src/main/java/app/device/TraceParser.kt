/*
 * Extracts a short, ordered list of stack frames for one app's main thread from a text thread
 * dump. selectFrames reads the dump line by line. It first waits for a process section whose Cmd
 * line names the package, then for the main thread header, then passes each stack line to
 * parseFrame until the stack ends. parseFrame sorts frames into numbered (#N) or "at " frames,
 * which go into two capped lists tagged with their position, so the final merge can restore dump
 * order.
 */
package app.device

/// Selects up to 12 representative frames from the main-thread stack of the
/// process whose cmd line names the target package.
/// Accepts both `#N` native frames and `at ` frames and keeps their original order;
/// `at ` frames take at most half the slots unless native frames run short.
object TraceParser {
    class TraceFrame(val isNumbered: Boolean, val text: String)
    /**
     * index is the frame's position among all parsed main-thread frames, so merged frames can be
     * put back in dump order.
     */
    class IndexedFrame(val index: Int, val text: String)

    /**
     * Word boundaries stop tid=10 or tid=12 from counting as the main thread.
     */
    private val tidPattern = Regex("\\btid=1\\b")
    private val framePattern = Regex("^#\\d+\\b")
    private val apkPathPattern = Regex("/data/app/(?:~~[^/\\s]+/)?[^/\\s]+-[^/\\s]+/")
    private val whitespacePattern = Regex("\\s+")

    @JvmStatic
    fun selectFrames(
        trace: String,
        packageName: String,
        maxFrames: Int = MAX_FRAMES
    ): List<String> {
        if (packageName.isEmpty()) return emptyList()
        if (maxFrames <= 0) return emptyList()

        /**
         * Callers can lower the cap but never raise it above 12.
         */
        val effectiveMax = minOf(maxFrames, MAX_FRAMES)
        val topFrames = ArrayList<IndexedFrame>(effectiveMax)
        val bottomFrames = ArrayList<IndexedFrame>(effectiveMax)
        var globalFrameIndex = 0

        var targetProcessFound = false
        var processHeaderSeen = false
        var mainThreadFound = false

        for (line in trace.lines()) {
            val trimmed = line.trim()

            if (trimmed.startsWith("----- pid ") || trimmed.startsWith("----- end")) {
                // A new section header after the target's main thread was reached means its stack
                // is complete, so scanning stops. Otherwise a "----- end" line clears the target
                // flag and a pid line starts a fresh candidate process.
                if (targetProcessFound && processHeaderSeen && mainThreadFound) break
                // Reset state for the new process
                targetProcessFound = trimmed.startsWith("----- pid ")
                processHeaderSeen = false
                mainThreadFound = false
                continue
            }

            if (!targetProcessFound) continue

            if (!processHeaderSeen) {
                if (trimmed.startsWith("Cmd line:")) {
                    val cmdLine = trimmed.substringAfter("Cmd line:").trim()
                    // Cmd line: may have args after the package name
                    val cmdPackage = cmdLine.substringBefore(' ')
                    // Only the first space-separated token is compared, and it must equal the
                    // package name exactly.
                    if (cmdPackage == packageName) processHeaderSeen = true
                }
                continue
            }

            if (!mainThreadFound) {
                mainThreadFound = isMainThreadHeader(trimmed)
                continue
            }

            // A blank line or the next thread header ends the main thread's stack
            if (trimmed.isEmpty() || trimmed.startsWith("\"")) break

            val frame = parseFrame(trimmed) ?: continue
            val targetGroup = if (frame.isNumbered) topFrames else bottomFrames

            // A full group drops further frames, but the index still advances, so the kept frames
            // keep their relative order.
            if (targetGroup.size < effectiveMax) {
                targetGroup += IndexedFrame(globalFrameIndex, frame.text)
            }
            globalFrameIndex += 1

            // Once both groups are full, no later frame could be kept.
            if (topFrames.size >= effectiveMax && bottomFrames.size >= effectiveMax) {
                break
            }
        }

        /**
         * With a cap of 12, 10 numbered and 8 "at " frames give bottomCount 6, topCount min(10, 6)
         * = 6 and remainingBottomCount min(8, 6) = 6, so 12 in total. With only 3 numbered frames,
         * topCount is 3 and remainingBottomCount is min(8, 9) = 8, so "at " frames fill the unused
         * slots.
         */
        val bottomCount = minOf(bottomFrames.size, effectiveMax.half())
        val topCount = minOf(
            topFrames.size,
            effectiveMax - bottomCount
        )
        val remainingBottomCount = minOf(bottomFrames.size, effectiveMax - topCount)
        return (
            topFrames.subList(0, topCount).toList() +
                bottomFrames.subList(0, remainingBottomCount).toList()
        ).sortedBy { it.index }.map { it.text }
    }

    fun parseFrame(line: String): TraceFrame? {
        var normalized = line
        // The "native:" prefix is dropped so the "#N" and "at " checks see the frame text itself.
        if (normalized.startsWith("native:")) {
            normalized = normalized.substringAfter("native:").trim()
        }

        val isAtFrame = normalized.startsWith("at ")
        val isNumberedFrame = framePattern.containsMatchIn(normalized)
        if (!isAtFrame && !isNumberedFrame) return null

        // Strip the per-install /data/app/<package>-<suffix>/ directory
        val withoutApkPath = if (isNumberedFrame) {
            // Only numbered frames have the install directory stripped; "at " frames are left as
            // they are.
            normalized.replace(apkPathPattern, "")
        } else {
            normalized
        }
        var cleaned = withoutApkPath
            .replace(whitespacePattern, " ")
            .trim()

        if (cleaned.isEmpty()) return null
        // Long frames are cut to 300 characters rather than dropped.
        if (cleaned.length > MAX_FRAME_LENGTH) {
            cleaned = cleaned.substring(0, MAX_FRAME_LENGTH)
        }

        return TraceFrame(isNumbered = isNumberedFrame, cleaned)
    }

    fun isMainThreadHeader(line: String): Boolean =
        line.startsWith("\"main\"") && tidPattern.containsMatchIn(line)

    /**
     * Integer division, so a cap of 5 gives 2 "at " slots before any top-up.
     */
    fun Int.half() = this / 2

    private const val MAX_FRAME_LENGTH = 300
    private const val MAX_FRAMES = 12
}
