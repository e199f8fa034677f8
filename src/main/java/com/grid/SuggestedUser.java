/*
 * Models a placeholder suggested user and builds a fixed list of twenty of them, whose photos are
 * found by drawable name. The list is built once and kept in a static field, and every later call
 * returns that same list.
 */
package com.grid;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class SuggestedUser implements Serializable {
	/**
	 * Set by the first buildPlaceholderData call and returned by every later one, so the context
	 * passed to later calls is not used.
	 */
	public static ArrayList<SuggestedUser> placeholderData;

	// VARIABLES & METHODS---------------------

    public SuggestedUser() {
        super();
    }

    public boolean isUser = false;
	private String name = "Alice";
	private String age = "24";
	private String description = "description text goes here";
	private List<String> imagePaths;
	private List<Integer> imageIds;
    public boolean isLiked = false;
	


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public List<Integer> getImageIds() {
		return imageIds;
	}
	public void setImageIds(List<Integer> imageIds) {
		this.imageIds = imageIds;
	}










	/**
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 
	 * Placholder data -----------------------
	 */
	public static ArrayList<SuggestedUser> buildPlaceholderData(Context context) {
		if (placeholderData != null) {
			return placeholderData;
		}

		String imageAssetName;

		ArrayList<SuggestedUser> resultUsers;
		resultUsers = new ArrayList<SuggestedUser>();
		SuggestedUser resultUser;

		for (int userNo = 1; userNo <= 20; userNo++) {
			resultUser = new SuggestedUser();
			List<Integer> resultImageIds = new ArrayList<Integer>();

			int drawableId;
			// Photos 0 through 3 are tried for each user, so a user gets between zero and four
			// image ids; for user 7 the names tried are image7_0 to image7_3.
			for (int photoNo = 0; photoNo <= 3; photoNo++) {
				imageAssetName = "image" + userNo + "_" + photoNo;
				drawableId = context.getResources().getIdentifier(
						imageAssetName, "drawable", context.getPackageName());
				// getIdentifier returns 0 when no drawable has that name, so missing photos are
				// skipped rather than stored.
				if (drawableId > 0) {
					resultImageIds.add(drawableId);
				}
			}
			resultUser.setImageIds(resultImageIds);

			resultUsers.add(resultUser);
		}

		placeholderData = resultUsers;
		return resultUsers;
	}

}
