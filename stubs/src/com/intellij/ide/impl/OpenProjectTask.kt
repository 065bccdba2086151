// Stand-in for the IDE host's project opening options; the plug-in passes the defaults.
package com.intellij.ide.impl

class OpenProjectTask
