// Stand-in for the IDE host's git authentication modes; the stand-in git never prompts.
package com.intellij.externalProcessAuthHelper

enum class AuthenticationMode { SILENT }
