/*
 * Node of the RefspecIndex tries; matchIndex stays -1 unless a binding pattern ends here.
 */
package com.a.a.a.b;

import java.util.HashMap;
import java.util.Map;

class TrieNode {
  final Map<String, TrieNode> literalChildren = new HashMap<String, TrieNode>();
  final Map<String, TrieNode> patternChildren = new HashMap<String, TrieNode>();
  int matchIndex = -1;
  int matchEnd = -1;
  int maxDepth = -1;
}
