/*
 * Home tab fragment that adds nothing to RecommendFragment and inherits all its behaviour.
 */
package com.selrevan.project.main;

import com.selrevan.project.home.RecommendFragment;

public class HomeFragment extends RecommendFragment {
}
