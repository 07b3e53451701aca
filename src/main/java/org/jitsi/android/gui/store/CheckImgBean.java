package org.jitsi.android.gui.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 已选图片：选图、预览与发布界面共用
 */
public class CheckImgBean {
	private static CheckImgBean imgBean = new CheckImgBean();
	/** 已选图片的路径 */
	private List<String> listImg = new ArrayList<String>();
	/** 待删除图片的位置 */
	private List<Integer> reMoveList = new ArrayList<Integer>();
	/** 已选数量 */
	public int mCount;

	public static CheckImgBean getImgBean() {
		return imgBean;
	}

	public List<String> getListImg() {
		return listImg;
	}

	public List<Integer> getReMoveList() {
		return reMoveList;
	}

	/** 删去待删除的图片，返回余下的图片 */
	public List<String> removeMarked() {
		Collections.sort(reMoveList, Collections.reverseOrder());
		for (int position : reMoveList) {
			listImg.remove(position);
		}
		reMoveList.clear();
		mCount = listImg.size();
		return listImg;
	}
}
