package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * A pending order before payment. price is the original price, discount the reduction, payable the
 * amount due. The server provides all three, and nothing here checks that payable equals price
 * minus discount.
 */
public class TempOrder extends DataSupport implements Serializable {

	private static final long serialVersionUID = -5891573887406671231L;

	/**
	 * 原价
	 */
	private double price;

	/**
	 * 优惠折扣
	 */
	private double discount;

	/**
	 * 应付款
	 */
	private double payable;

	/**
	 * 内容
	 */
	private String content;

	/**
	 * 标题
	 */
	private String title;

	/** 默认为空，如果选择参考视频系统，则是视频的列表，json
	 */
	private String relatedVideos;

	/**
	 * 教练ID
	 */
	private int coachId;

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the payable
	 */
	public double getPayable() {
		return payable;
	}

	/**
	 * @param payable
	 *            the payable to set
	 */
	public void setPayable(double payable) {
		this.payable = payable;
	}

	/**
	 * @return the price
	 */
	public double getPrice() {
		return price;
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * @return the coachId
	 */
	public int getCoachId() {
		return coachId;
	}

	/**
	 * @param coachId
	 *            the coachId to set
	 */
	public void setCoachId(int coachId) {
		this.coachId = coachId;
	}

	/**
	 * @return the discount
	 */
	public double getDiscount() {
		return discount;
	}

	/**
	 * @param discount
	 *            the discount to set
	 */
	public void setDiscount(double discount) {
		this.discount = discount;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the relatedVideos
	 */
	public String getRelatedVideos() {
		return relatedVideos;
	}

	/**
	 * @param relatedVideos
	 *            the relatedVideos to set
	 */
	public void setRelatedVideos(String relatedVideos) {
		this.relatedVideos = relatedVideos;
	}

	/**
	 * Reads only "discount", "pay", "price" and "title". content, relatedVideos and coachId keep
	 * their defaults and must be set by the caller if needed. Returns null if any of the four keys
	 * is missing or of the wrong type.
	 */
	public static TempOrder parseFromJSON(JSONObject obj) {
		TempOrder order;
		try {
			order = new TempOrder();
			order.setDiscount(obj.getDouble("discount"));
			// The JSON key is "pay", not "payable".
			order.setPayable(obj.getDouble("pay"));
			order.setPrice(obj.getDouble("price"));
			order.setTitle(obj.getString("title"));
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			order = null;
		}
		return order;
	}
}
