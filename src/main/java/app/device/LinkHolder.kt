package app.device

/** Holds one pending link until it is taken. */
internal class LinkHolder {
  @JvmField var link: String? = null
  @Synchronized fun setLink(link: String) { this.link = link }
  /**
   * Read and clear share one lock, so one taker gets each link.
   */
  @Synchronized fun takeLink(): String? { val v = link; link = null; return v }
}
