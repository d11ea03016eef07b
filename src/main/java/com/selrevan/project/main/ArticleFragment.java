/*
 * Shows the article tab by hosting a RecommendFragment as a child fragment. Its two "more" buttons
 * open the blog article list on the matching tab, which is passed as the "type" extra.
 * checkNetwork lets the host retry the recommend load when this tab is shown again.
 */
package com.selrevan.project.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrevan.project.R;
import com.selrevan.project.article.BlogArticleListActivity;
import com.selrevan.project.article.RecommendFragment;
import com.selrevan.project.extension.SystemHeadView;

/**
 * 文章页：推荐（精彩专题、推荐博文），“更多”打开博文列表的对应标签
 */
public class ArticleFragment extends Fragment {
	/**
	 * 博文列表的标签：0 早晚评，4 专题
	 */
	private static final int TAB_ARTICLE = 0;
	private static final int TAB_SUBJECT = 4;

	public RecommendFragment recommend = new RecommendFragment();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article, container, false);
		((SystemHeadView) view.findViewById(R.id.article_system_head)).setSystemHead(true);
		recommend.OnMoreClickListener(new RecommendFragment.IMoreClickListener() {
			@Override
			public void OnMoreWonderfulClickListener() {
				openList(TAB_SUBJECT);
			}

			@Override
			public void OnMoreRecommendClickListener() {
				openList(TAB_ARTICLE);
			}
		});
		// replace rather than add, so a recreated view gets one recommend child instead of a
		// stacked second one; the same recommend instance is reused across onCreateView calls.
		getChildFragmentManager().beginTransaction().replace(R.id.fl_article_recommend, recommend).commit();
		return view;
	}

	/**
	 * 菜单切到文章页时，未加载成功则重新加载
	 */
	public void checkNetwork() {
		// getView() is null until the child has built its view, so no retry happens before the
		// first load; otherwise it reloads whenever the last load has not succeeded.
		if (recommend.getView() != null && !recommend.isNetworkTong) {
			recommend.loadNetwork();
		}
	}

	private void openList(int type) {
		Intent intent = new Intent(getActivity(), BlogArticleListActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}
}
