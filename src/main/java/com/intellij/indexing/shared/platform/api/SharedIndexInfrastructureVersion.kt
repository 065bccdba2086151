package com.intellij.indexing.shared.platform.api

enum class IndexInfrastructureOs {
  WINDOWS, MAC, LINUX;

  companion object {
    /**
     * Any OS name starting with neither "windows" nor "mac" counts as LINUX.
     */
    fun current(): IndexInfrastructureOs = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> WINDOWS
        it.startsWith("mac") -> MAC
        else -> LINUX
      }
    }
  }
}

/** The state of this IDE's shared indexes: the operating systems that its indexes are built for. */
class IdeSharedIndexesState(private val supportedOs: List<IndexInfrastructureOs> = listOf(IndexInfrastructureOs.current())) {
  /**
   * This returns a new state and leaves this one unchanged.
   */
  fun withSupportedOs(os: List<IndexInfrastructureOs>): IdeSharedIndexesState = IdeSharedIndexesState(os)

  val indexVersion: SharedIndexInfrastructureVersion
    get() = SharedIndexInfrastructureVersion(supportedOs)
}

/** Written to the metadata as the comma-separated operating systems, e.g. "WINDOWS,MAC,LINUX". */
class SharedIndexInfrastructureVersion(private val supportedOs: List<IndexInfrastructureOs>) {
  /** A chunk suits an IDE when it is built for every operating system of the IDE's version. */
  fun isSuitableFor(ideVersion: SharedIndexInfrastructureVersion): Boolean = supportedOs.containsAll(ideVersion.supportedOs)

  /**
   * This is the form written to metadata, and parse reads it back in the same order.
   */
  override fun toString(): String = supportedOs.joinToString(",")

  companion object {
    // The default state lists the current OS only.
    fun getIdeVersion(): SharedIndexInfrastructureVersion = IdeSharedIndexesState().indexVersion

    // Spaces around names are allowed, as in "LINUX, MAC". Empty text or an unknown name throws
    // IllegalArgumentException from valueOf.
    fun parse(text: String): SharedIndexInfrastructureVersion =
      SharedIndexInfrastructureVersion(text.split(',').map { IndexInfrastructureOs.valueOf(it.trim()) })
  }
}
