package com.netease.epay.sdk.base.ui;

/**
 * Marks a dialog fragment whose content fills the page (its view is a {@link MockDialogFragmentLayout}).
 */
public interface IFullScreenDialogFragment {
}
