/*
 * Declares a fragment that reuses HomeFragment unchanged and adds no members.
 */
package com.alnoro.freeprints.workflow.pages.home;

public class HomeBTestFragment extends HomeFragment {}
