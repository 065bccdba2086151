// Stand-in for the IDE host's application implementation type handed to starters.
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.Application

class ApplicationEx : Application()
