/*
 * Handles a fragment attach for ClientCore. It first notifies the pager listener. It then either
 * applies a binder built from the fragment, root view and pager position, or cleans the fragment
 * up and applies null state to the root.
 */
package com.apptimize;

import android.view.View;

class FragmentAttachTask extends Task {

  final ClientCore owner;
  final Object fragment;
  final View root;
  final Integer pageAdapterPosition;

  FragmentAttachTask(ClientCore owner, Object fragment, View root, Integer pageAdapterPosition) {
    this.owner = owner;
    this.fragment = fragment;
    this.root = root;
    this.pageAdapterPosition = pageAdapterPosition;
  }

  @Override
  public void run() {
    owner.pagerListener.onFragmentAttached(fragment);
    final Boolean visible = owner.fragmentsVisible.get(fragment);
    // A binder is applied when the core is disabled or the fragment is marked visible. A missing
    // map entry counts as not visible.
    if (!owner.enabled || (visible != null && visible)) {
      owner.applyState(
        owner.createBinder(fragment, root, pageAdapterPosition), root);

      if (ClientCore.debugFlag == 0) { return; }
    }
    // Reached when the fragment is not visible on an enabled core, and also after the binder path
    // when ClientCore.debugFlag is nonzero.
    owner.cleanupFragment(fragment, pageAdapterPosition);
    owner.applyState(null, root);
  }

}
