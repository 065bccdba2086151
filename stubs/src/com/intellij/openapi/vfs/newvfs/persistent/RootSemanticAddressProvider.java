// Stand-in for the IDE host's extension point interface com.intellij.semanticRootProvider.
package com.intellij.openapi.vfs.newvfs.persistent;

import com.intellij.openapi.util.Pair;
import java.util.List;

public interface RootSemanticAddressProvider {
  /** Root URLs with the semantic label that stands for each. */
  List<Pair<String, SemanticLabel>> getPredefinedSemanticRoots();
}
