/*
 * Resolves a branch name or a branch reference to the tracking bindings whose source or target
 * pattern covers it. build() tokenizes every entry of repository.entries into two tries, one keyed
 * by source pattern and one by target branch name, and stores the entry's position at the node
 * where its pattern ends. A lookup walks one trie token by token and sorts the binding nodes it
 * reaches into exact, shallower and deeper hits. A precedence rule then decides the result: a
 * visible deeper hit blocks it, and a visible exact hit wins over shallower ones. build() has to
 * run before the find methods, because both tries start empty.
 */
package com.a.a.a.b;

import com.a.a.a.c.BranchRef;
import com.a.a.a.c.TrackingBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index that looks up tracking bindings by name or by branch through pattern tries
 */
class RefspecIndex {
  private TrieNode nameTrie = new TrieNode();
  private TrieNode targetTrie = new TrieNode();
  final Refspecs repository;
  private Comparator comparator;

  RefspecIndex(Refspecs repo) {
    this.repository = repo;
    // Orders trie nodes by their bindings through TrackingBinding.COMPARATOR and falls back to
    // entry position, so bindings that compare equal keep list order.
    comparator = new Comparator<TrieNode>() {
      @Override
      public int compare(TrieNode first, TrieNode second) {
        int diff = TrackingBinding.COMPARATOR.compare((TrackingBinding) repository.entries.get(first.matchIndex),
                                                      (TrackingBinding) repository.entries.get(second.matchIndex));
        if (diff != 0) {
          return diff;
        }
        // Both indices are list positions of nodes that hold a binding, so they are non-negative
        // and the subtraction cannot overflow.
        return first.matchIndex - second.matchIndex;
      }
    };
  }

  /**
   * Entry i is registered in both tries under index i. If a later entry has the same pattern, it
   * reaches the same end node and overwrites the earlier index.
   */
  public void build() {
    for (int i = 0; i < repository.entries.size(); i++) {
      TrackingBinding refspec = (TrackingBinding) repository.entries.get(i);
      final int depth = refspec.getDepth();
      String sourceKey = refspec.getSource();
      String targetKey = refspec.getTarget().getName();
      nameTrie = insertPattern(nameTrie, sourceKey, i, depth);
      targetTrie = insertPattern(targetTrie, targetKey, i, depth);
    }
  }

  public Iterable findByName(String name) {
    return matchPattern(name, nameTrie);
  }

  public Iterable findByBranch(BranchRef branch) {
    return matchPattern(branch.getFullName(), targetTrie);
  }

  private List toRefs(List list) {
    List refs = new ArrayList();
    for (TrieNode node : (List<TrieNode>) list) {
      refs.add(repository.entries.get(node.matchIndex));
    }
    return refs;
  }

  /**
   * Walks or creates one node per token. The '*' token and plain tokens go in literalChildren,
   * which matchRecursive looks up by exact key; other wildcard tokens go in patternChildren, which
   * it tests one by one. root.maxDepth keeps the longest token count so that matchPattern can size
   * its stack.
   */
  private TrieNode insertPattern(TrieNode root, String pattern, int index, int length) {
    if (root == null) {
      root = new TrieNode();
    }
    TrieNode current = root;
    for (String token : (Iterable<String>) Patterns.tokens(pattern)) {
      final Map<String, TrieNode> branches;
      if ("*".equals(token) || !Patterns.isPattern(token)) {
        branches = current.literalChildren;
      } else {
        branches = current.patternChildren;
      }
      TrieNode child = branches.get(token);
      if (child == null) {
        child = new TrieNode();
        branches.put(token, child);
      }
      current = child;
    }
    current.matchIndex = index;
    current.matchEnd = length;
    root.maxDepth = Math.max(root.maxDepth, Patterns.countTokens(pattern));
    return root;
  }

  @NotNull
  private List matchPattern(@NotNull String name, @NotNull TrieNode root) {
    final int depth = Patterns.countTokens(name);
    // stack[i] holds the node reached after i tokens. An empty trie has maxDepth -1, hence the
    // Math.max, which still leaves one slot for the root.
    TrieNode[] stack = new TrieNode[Math.max(root.maxDepth, 0) + 1];
    stack[0] = root;

    String[] nameTokens = new String[depth];
    final Iterator tokens = Patterns.tokens(name)
                                    .iterator();
    for (int i = 0; i < depth; i++) {
      nameTokens[i] = (String) tokens.next();
    }

    List<TrieNode> matches = new ArrayList<TrieNode>();
    List<TrieNode> deepMatches = new ArrayList<TrieNode>();
    List<TrieNode> shallowMatches = new ArrayList<TrieNode>();
    // Example with name tokens [a, b]: a binding [a, b] or [a, *] lands in matches, [a] lands in
    // shallowMatches, and [a, b, c] lands in deepMatches. exact is false when some path ends at a
    // node that still has children.
    final boolean exact = matchRecursive(stack, nameTokens, 0, matches, shallowMatches, deepMatches);
    Collections.sort(matches, comparator);
    final List list = toRefs(matches);
    // A visible deeper binding empties the result. Otherwise the first visible exact binding in
    // comparator order is returned alone. After that, a visible shallower binding or an inexact
    // walk empties the result.
    if (firstVisible(toRefs(deepMatches)) != null) {
      return Collections.emptyList();
    }
    final TrackingBinding firstVisibleMatch = firstVisible(list);
    if (firstVisibleMatch != null) {
      return Collections.singletonList(firstVisibleMatch);
    }
    if (firstVisible(toRefs(shallowMatches)) != null) {
      return Collections.emptyList();
    }
    if (!exact) {
      return Collections.emptyList();
    }
    // Reached only when no match is visible, so this list holds excluded bindings or nothing.
    return list;
  }

  @Nullable
  private TrackingBinding firstVisible(@NotNull List list) {
    for (TrackingBinding refspec : (List<TrackingBinding>) list) {
      if (!refspec.isExcluded()) {
        return refspec;
      }
    }
    return null;
  }

  private boolean matchRecursive(@NotNull TrieNode[] stack, @NotNull String[] tokens, int index,
                                 @NotNull List matches,
                                 @NotNull List shallowMatches,
                                 @NotNull List deepMatches) {
    // The name is used up here. A childless node with a binding is an exact match. Children mean
    // that longer patterns exist: they are walked as deep matches and false is returned.
    if (index == tokens.length) {
      TrieNode current = stack[index];
      final boolean hasChildren = (current.literalChildren.size() != 0) || (current.patternChildren.size() != 0);
      if (current.matchIndex >= 0 && !hasChildren) {
        // accurate matches must fully include pattern and must not produce
        // other matches as children
        matches.add(current);
      }
      if (!hasChildren) {
        return true;
      }
      for (Map.Entry<String, TrieNode> literalNext : current.literalChildren.entrySet()) {
        stack[index + 1] = literalNext.getValue();
        matchRecursive(stack, tokens, index + 1, matches, shallowMatches, deepMatches);
      }
      for (Map.Entry<String, TrieNode> patternNext : current.patternChildren.entrySet()) {
        stack[index + 1] = patternNext.getValue();
        matchRecursive(stack, tokens, index + 1, matches, shallowMatches, deepMatches);
      }
      return false;
    }

    // A binding leaf reached before the name ends is a strict prefix of the name, so it is
    // recorded as shallow. The token matching below still runs, finds no children and returns
    // true.
    if (index < tokens.length) {
      TrieNode node = stack[index];
      final boolean leaf = (node.literalChildren.size() == 0)
                        && (node.patternChildren.size() == 0);
      if (node.matchIndex >= 0 && leaf) {
        shallowMatches.add(node);
      }
    } else if (index > tokens.length) {
      TrieNode node = stack[index];
      if (node.matchIndex >= 0) {
        deepMatches.add(node);
      }
      for (Map.Entry<String, TrieNode> literalNext : node.literalChildren.entrySet()) {
        stack[index + 1] = literalNext.getValue();
        matchRecursive(stack, tokens, index + 1, matches, shallowMatches, deepMatches);
      }
      for (Map.Entry<String, TrieNode> pattern : node.patternChildren.entrySet()) {
        stack[index + 1] = pattern.getValue();
        matchRecursive(stack, tokens, index + 1, matches, shallowMatches, deepMatches);
      }
      return false;
    }

    boolean success = true;
    TrieNode current = stack[index];
    final String nameToken = tokens[index];
    TrieNode literalChild = current.literalChildren.get(nameToken);
    if (literalChild != null) {
      stack[index + 1] = literalChild;
      success = success && matchRecursive(stack, tokens, index + 1, matches, shallowMatches, deepMatches);
    }
    TrieNode starChild = current.literalChildren.get("*");
    if (starChild != null) {
      stack[index + 1] = starChild;
      // The recursive call comes before && so that every matching child is walked even after a
      // failure, and all matches are still collected. A token with no matching child leaves
      // success true.
      success = matchRecursive(stack, tokens, index + 1, matches, shallowMatches, deepMatches) && success;
    }
    for (Map.Entry<String, TrieNode> pattern : current.patternChildren.entrySet()) {
      String pat = pattern.getKey();
      TrieNode next = pattern.getValue();
      if (Patterns.matchToken(pat, nameToken) != null) {
        stack[index + 1] = next;
        success = matchRecursive(stack, tokens, index + 1, matches, shallowMatches, deepMatches) && success;
      }
    }
    return success;
  }
}
