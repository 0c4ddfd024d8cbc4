/*
 * Turns the store's XML replies into objects. Each public request method passes its URL to the
 * inherited get. rows then collects the row elements under /root, and readOrders, readError or
 * firstRow map them to Order, Error or a single attribute. Order keeps every field as the raw
 * attribute string and answers purchase questions (bought, offered, zero price) from those strings
 * alone; it is Parcelable, so it can travel between Android components. The three convert methods
 * copy an Order into the library's download, serial-split and series records, mapping sell_type to
 * a numeric service type on the way.
 */
package com.melveto.hyoyeon.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.dsg.openoz.xml.XPathReader;
import com.melveto.mylibrary.ServiceType;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;

/**
 * The store's order pages (next volume, cart, payment, free ticket, coupons, password). Each
 * method GETs the URL its caller built and reads the reply
 * {@code <root><row attr="..."/>...</root>}: a row's attributes are the Order fields, plus
 * error_num/error_message; a row may hold {@code <coupon name= member_coupon_num= discount_amount=/>}
 * and {@code <unable_message>text</unable_message>} children. Nothing is decided here: an order is
 * bought, payable or usable only as far as the server's reply says.
 */
public class B2COrder extends UrlGet {

	/**
	 * @return the first row of the reply, null when it has none
	 */
	public Order getOrder(String url) throws IOException {
		// Only the first row is kept; any further rows are dropped. readOrders gives null when the
		// reply has no root element and an empty list when the root holds no row, and both end
		// here as null.
		ArrayList<Order> list = readOrders(get(url));
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the cart's answer, null when the reply holds no row
	 */
	public Error orderCart(String url) throws IOException {
		// Only the first row is read. A null result means the reply had no row, so callers must
		// test hasError on a non-null Error to learn whether the request failed.
		return readError(get(url));
	}

	/**
	 * Every row becomes an Order, in document order. The result is null when the reply has no root
	 * element and an empty list when the root has no row.
	 */
	public ArrayList<Order> payProcess(String url) throws IOException {
		return readOrders(get(url));
	}

	/**
	 * Parsed exactly like payProcess: one Order per row, with the same null-versus-empty rule.
	 */
	public ArrayList<Order> freeticket(String url) throws IOException {
		return readOrders(get(url));
	}

	/**
	 * @return the discount_amount of the reply's row, null when there is none
	 */
	public String getCouponDiscountAmount(String url) throws IOException {
		// Only the first row is looked at. A row without discount_amount also yields null, because
		// attr maps a missing attribute to null.
		Element row = firstRow(get(url));
		return row == null ? null : attr(row, "discount_amount");
	}

	/**
	 * @return error_num "Y" when the password matches; null when the reply holds no row
	 */
	public Error validatePassword(String url) throws IOException {
		return readError(get(url));
	}

	private static ArrayList<Element> rows(String xml) throws IOException {
		// The XPath result is asked for as a single node, so root is null when the reply has no
		// root element.
		Node root = (Node) new XPathReader(xml).read("/root", XPathConstants.NODE);
		if (root == null) {
			return null;
		}
		ArrayList<Element> rows = new ArrayList<>();
		// Only direct children of root are scanned. Text nodes, elements with another name and
		// rows nested any deeper are skipped.
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && "row".equals(n.getNodeName())) {
				rows.add((Element) n);
			}
		}
		return rows;
	}

	private static Element firstRow(String xml) throws IOException {
		// Null comes back both for a missing root and for a root without rows.
		ArrayList<Element> rows = rows(xml);
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The null result of rows is passed on unchanged, so callers can tell a reply with no root
	 * from one with no rows.
	 */
	private static ArrayList<Order> readOrders(String xml) throws IOException {
		ArrayList<Element> rows = rows(xml);
		if (rows == null) {
			return null;
		}
		ArrayList<Order> orders = new ArrayList<>();
		for (Element row : rows) {
			orders.add(new Order(row));
		}
		return orders;
	}

	private static Error readError(String xml) throws IOException {
		Element row = firstRow(xml);
		return row == null ? null : new Error(row);
	}

	/**
	 * A missing attribute reads as null.
	 */
	private static String attr(Element e, String name) {
		// DOM's getAttribute returns an empty string for an absent attribute, so the hasAttribute
		// test keeps "missing" (null) apart from "present but empty".
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Any failure gives -1, including a null or non-numeric string. For example, " 0 " trims and
	 * parses to 0, while "abc" gives -1.
	 */
	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * sell_type name to the library's service_type, as ServiceType names them.
	 */
	private static int serviceType(String sellType) {
		// Each test calls equals on the constant, so a null sellType is safe and falls through.
		// Any sell_type other than these three names, null included, maps to B2C_BOOK.
		if (ServiceType.NAME_RENTAL.equals(sellType)) {
			return ServiceType.B2C_RENTAL;
		} else if (ServiceType.NAME_FREETICKET.equals(sellType)) {
			return ServiceType.B2C_SUBSCRIPTION;
		} else if (ServiceType.NAME_RENTAL_10.equals(sellType)) {
			return ServiceType.B2C_RENTAL_10;
		}
		return ServiceType.B2C_BOOK;
	}

	/**
	 * Strings are copied as they are, nulls included. The row's name goes to the record's name,
	 * and only service_type is converted, through serviceType.
	 */
	public static DownloadDTO convertDownload(Order o) {
		DownloadDTO dto = new DownloadDTO();
		dto.setUser_num(o.user_num);
		dto.setOrder_num(o.order_num);
		dto.setBook_num(o.book_num);
		dto.setSplit_num(o.split_num);
		dto.setFile_type(o.file_type);
		dto.setSeries_num(o.series_num);
		dto.setTitle(o.title);
		dto.setName(o.name);
		dto.setAuthor(o.author);
		dto.setPublisher(o.publisher);
		dto.setExpire_date(o.expire_date);
		dto.setOrder_time(o.order_time);
		dto.setService_type(serviceType(o.sell_type));
		dto.setView_yn(o.view_yn);
		return dto;
	}

	/**
	 * The serial-split record takes only the volume's own fields. No user, order, book or series
	 * number is copied.
	 */
	public static SerialSplitDTO convertSerial(Order o) {
		SerialSplitDTO dto = new SerialSplitDTO();
		dto.setSplit_num(o.split_num);
		dto.setFile_type(o.file_type);
		dto.setName(o.name);
		dto.setExpire_date(o.expire_date);
		dto.setOrder_time(o.order_time);
		dto.setService_type(serviceType(o.sell_type));
		dto.setView_yn(o.view_yn);
		return dto;
	}

	/**
	 * Like convertDownload, except that the row's name is stored as split_name.
	 */
	public static SeriesDTO convertSeries(Order o) {
		SeriesDTO dto = new SeriesDTO();
		dto.setUser_num(o.user_num);
		dto.setOrder_num(o.order_num);
		dto.setBook_num(o.book_num);
		dto.setSplit_num(o.split_num);
		dto.setFile_type(o.file_type);
		dto.setTitle(o.title);
		dto.setSplit_name(o.name);
		dto.setAuthor(o.author);
		dto.setPublisher(o.publisher);
		dto.setExpire_date(o.expire_date);
		dto.setOrder_time(o.order_time);
		dto.setService_type(serviceType(o.sell_type));
		dto.setView_yn(o.view_yn);
		return dto;
	}

	/**
	 * The server's answer to a request: error_num "0" (done) or "Y" (password matches) is no
	 * error; any other code is one, with error_message for the user.
	 */
	public static class Error {
		/**
		 * Both fields are null when the row lacks the attribute.
		 */
		private String error_num;
		private String error_message;

		public Error() {
		}

		/**
		 * Package-private: rows are read only inside this class. The public no-argument
		 * constructor is the one unparceling uses.
		 */
		Error(Element row) {
			error_num = attr(row, "error_num");
			error_message = attr(row, "error_message");
		}

		/**
		 * A null or empty code counts as no error, as do "0" and "Y". For example, "0" gives false
		 * and "3" gives true.
		 */
		public boolean hasError() {
			return !isEmpty(error_num) && !"0".equals(error_num) && !"Y".equals(error_num);
		}

		public String getError_num() {
			return error_num;
		}

		public void setError_num(String error_num) {
			this.error_num = error_num;
		}

		public String getError_message() {
			return error_message;
		}

		public void setError_message(String error_message) {
			this.error_message = error_message;
		}
	}

	public static class Coupon {
		private String name;
		private String member_coupon_num;
		/** null until coupon_discount.asp has been asked */
		private String discount_amount;

		public Coupon() {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getMember_coupon_num() {
			return member_coupon_num;
		}

		public void setMember_coupon_num(String member_coupon_num) {
			this.member_coupon_num = member_coupon_num;
		}

		public String getDiscount_amount() {
			return discount_amount;
		}

		public void setDiscount_amount(String discount_amount) {
			this.discount_amount = discount_amount;
		}
	}

	/**
	 * One volume as the store offers it: what is bought already (sell_yn), which purchase options
	 * it has (a price per option, free tickets left), the member's balances, and the chosen
	 * sell_type with its price.
	 */
	public static class Order implements Parcelable {
		/**
		 * Each field is the raw attribute string of the row, or null when the row lacks it.
		 * Numbers are parsed only on demand, through toLong.
		 */
		private String id;
		private String user_num;
		private String book_num;
		private String split_num;
		private String file_type;
		private String series_num;
		private String serial_num;
		private String title;
		private String name;
		private String sell_type;
		private String price;
		private String bookcash;
		private String savemoney;
		private String gift_card;
		private String password_view_yn;
		private String password_input_yn;
		private String devicekey;
		private String view_yn;
		private String sell_yn;
		private String own_price;
		private String rental_price;
		private String long_term_rental_price;
		private String rental_term;
		private String free_ticket_rental_term;
		private String use_able_free_ticket_count;
		private String order_num;
		private String author;
		private String publisher;
		private String expire_date;
		private String order_time;
		private Error error;
		private ArrayList<Coupon> couponList;
		private ArrayList<String> unable_message;

		public Order() {
		}

		/**
		 * Every attribute is read whether or not it is present. An Error is made only when the row
		 * carries error_num, so a null getError means the reply had no error attribute at all.
		 */
		Order(Element row) {
			id = attr(row, "id");
			user_num = attr(row, "user_num");
			book_num = attr(row, "book_num");
			split_num = attr(row, "split_num");
			file_type = attr(row, "file_type");
			series_num = attr(row, "series_num");
			serial_num = attr(row, "serial_num");
			title = attr(row, "title");
			name = attr(row, "name");
			sell_type = attr(row, "sell_type");
			price = attr(row, "price");
			bookcash = attr(row, "bookcash");
			savemoney = attr(row, "savemoney");
			gift_card = attr(row, "gift_card");
			password_view_yn = attr(row, "password_view_yn");
			password_input_yn = attr(row, "password_input_yn");
			devicekey = attr(row, "devicekey");
			view_yn = attr(row, "view_yn");
			sell_yn = attr(row, "sell_yn");
			own_price = attr(row, "own_price");
			rental_price = attr(row, "rental_price");
			long_term_rental_price = attr(row, "long_term_rental_price");
			rental_term = attr(row, "rental_term");
			free_ticket_rental_term = attr(row, "free_ticket_rental_term");
			use_able_free_ticket_count = attr(row, "use_able_free_ticket_count");
			order_num = attr(row, "order_num");
			author = attr(row, "author");
			publisher = attr(row, "publisher");
			expire_date = attr(row, "expire_date");
			order_time = attr(row, "order_time");
			if (row.hasAttribute("error_num")) {
				error = new Error(row);
			}
			// coupon children are appended to couponList in document order, and unable_message
			// children add their text. Both lists stay null when no such child exists, so callers
			// must check for null rather than empty; other child elements are ignored.
			NodeList children = row.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (!(n instanceof Element)) {
					continue;
				}
				Element e = (Element) n;
				if ("coupon".equals(e.getNodeName())) {
					Coupon c = new Coupon();
					c.name = attr(e, "name");
					c.member_coupon_num = attr(e, "member_coupon_num");
					c.discount_amount = attr(e, "discount_amount");
					if (couponList == null) {
						couponList = new ArrayList<>();
					}
					couponList.add(c);
				} else if ("unable_message".equals(e.getNodeName())) {
					if (unable_message == null) {
						unable_message = new ArrayList<>();
					}
					// getTextContent joins the text of all descendants, so markup inside the
					// message is flattened into one string.
					unable_message.add(e.getTextContent());
				}
			}
		}

		/**
		 * With no Error attached, the order counts as error-free.
		 */
		public boolean hasError() {
			return error != null && error.hasError();
		}

		public boolean hasSerial_num() {
			return !isEmpty(serial_num);
		}

		public boolean hasSeries_num() {
			return !isEmpty(series_num);
		}

		public boolean isView() {
			return "Y".equals(view_yn);
		}

		public boolean isBuyDone() {
			return "Y".equals(sell_yn);
		}

		public boolean isEmptySell_type() {
			return isEmpty(sell_type);
		}

		/**
		 * price "0" or " 0 " gives true. A null price gives false, and unparsable text also gives
		 * false because toLong returns -1.
		 */
		public boolean isZeroPrice() {
			return price != null && toLong(price) == 0;
		}

		public boolean isOwnUseable() {
			return !isEmpty(own_price);
		}

		public boolean isRentalUseable() {
			return !isEmpty(rental_price);
		}

		public boolean isLongRentalUseable() {
			return !isEmpty(long_term_rental_price);
		}

		/**
		 * A count of "2" gives true. "0", null or non-numeric text give false, the last because it
		 * parses to -1.
		 */
		public boolean isFreeTicketUseable() {
			return use_able_free_ticket_count != null && toLong(use_able_free_ticket_count) > 0;
		}

		/**
		 * A null or unrecognised type name is never usable. Each known name checks only its own
		 * price or ticket field.
		 */
		private boolean isUseable(String type) {
			if (ServiceType.NAME_BUY.equals(type)) {
				return isOwnUseable();
			} else if (ServiceType.NAME_RENTAL.equals(type)) {
				return isRentalUseable();
			} else if (ServiceType.NAME_RENTAL_10.equals(type)) {
				return isLongRentalUseable();
			} else if (ServiceType.NAME_FREETICKET.equals(type)) {
				return isFreeTicketUseable();
			}
			return false;
		}

		/**
		 * Not bought yet and the chosen sell_type is offered.
		 */
		public boolean isBuyable() {
			// For example, with sell_yn "N", sell_type the rental name and rental_price "500", the
			// result is true. Once sell_yn is "Y" it is false whatever the options.
			return !isBuyDone() && isUseable(sell_type);
		}

		/**
		 * Unlike isBuyable, this ignores the chosen sell_type: any offered option counts.
		 */
		public boolean isAnyTypeBuyable() {
			return !isBuyDone() && orderTypeCount() > 0;
		}

		/**
		 * The chosen sell_type is one of the options offered.
		 */
		public boolean sameServiceType() {
			return isUseable(sell_type);
		}

		/**
		 * Counts the usable options among the four names. For example, own_price "3000" plus
		 * use_able_free_ticket_count "1", with both rental prices missing or empty, gives 2.
		 */
		public int orderTypeCount() {
			int count = 0;
			for (String type : new String[]{ServiceType.NAME_FREETICKET, ServiceType.NAME_BUY, ServiceType.NAME_RENTAL_10, ServiceType.NAME_RENTAL}) {
				if (isUseable(type)) {
					count++;
				}
			}
			return count;
		}

		/**
		 * The service type a free ticket is spent on.
		 */
		public String getMostUseableServiceType() {
			// A free ticket wins whenever one is left, even when sell_type names another option.
			return isFreeTicketUseable() ? ServiceType.NAME_FREETICKET : sell_type;
		}

		/**
		 * Chooses another purchase option; price becomes that option's price.
		 */
		public void changeServiceType(String type) {
			// sell_type always changes. price is updated only for the three priced options; for
			// the free-ticket name or any other type it keeps its previous value.
			sell_type = type;
			if (ServiceType.NAME_BUY.equals(type)) {
				price = own_price;
			} else if (ServiceType.NAME_RENTAL.equals(type)) {
				price = rental_price;
			} else if (ServiceType.NAME_RENTAL_10.equals(type)) {
				price = long_term_rental_price;
			}
		}

		public String getId() {
			return id;
		}

		public String getUser_num() {
			return user_num;
		}

		public void setUser_num(String user_num) {
			this.user_num = user_num;
		}

		public String getBook_num() {
			return book_num;
		}

		public void setBook_num(String book_num) {
			this.book_num = book_num;
		}

		public String getSplit_num() {
			return split_num;
		}

		public String getFile_type() {
			return file_type;
		}

		public String getSeries_num() {
			return series_num;
		}

		public void setSeries_num(String series_num) {
			this.series_num = series_num;
		}

		public String getSerial_num() {
			return serial_num;
		}

		public String getTitle() {
			return title;
		}

		public String getName() {
			return name;
		}

		public String getSell_type() {
			return sell_type;
		}

		public void setSell_type(String sell_type) {
			this.sell_type = sell_type;
		}

		public String getPrice() {
			return price;
		}

		public String getBookcash() {
			return bookcash;
		}

		public String getSavemoney() {
			return savemoney;
		}

		public String getGift_card() {
			return gift_card;
		}

		public String getPassword_view_yn() {
			return password_view_yn;
		}

		public String getPassword_input_yn() {
			return password_input_yn;
		}

		public String getDevicekey() {
			return devicekey;
		}

		public String getView_yn() {
			return view_yn;
		}

		public void setView_yn(String view_yn) {
			this.view_yn = view_yn;
		}

		public String getSell_yn() {
			return sell_yn;
		}

		public void setSell_yn(String sell_yn) {
			this.sell_yn = sell_yn;
		}

		public String getOwn_price() {
			return own_price;
		}

		public void setOwn_price(String own_price) {
			this.own_price = own_price;
		}

		public String getRental_price() {
			return rental_price;
		}

		public String getLong_term_rental_price() {
			return long_term_rental_price;
		}

		public void setLong_term_rental_price(String long_term_rental_price) {
			this.long_term_rental_price = long_term_rental_price;
		}

		public String getRental_term() {
			return rental_term;
		}

		public String getFree_ticket_rental_term() {
			return free_ticket_rental_term;
		}

		public String getUse_able_free_ticket_count() {
			return use_able_free_ticket_count;
		}

		public String getOrder_num() {
			return order_num;
		}

		public String getAuthor() {
			return author;
		}

		public String getPublisher() {
			return publisher;
		}

		public String getExpire_date() {
			return expire_date;
		}

		public String getOrder_time() {
			return order_time;
		}

		public Error getError() {
			return error;
		}

		public void setError(Error error) {
			this.error = error;
		}

		public ArrayList<Coupon> getCouponList() {
			return couponList;
		}

		public ArrayList<String> getUnable_message() {
			return unable_message;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in a fixed order that Order(Parcel) reads back one for one. A new
			// field must be added at the same position in both, or every later field shifts.
			dest.writeString(id);
			dest.writeString(user_num);
			dest.writeString(book_num);
			dest.writeString(split_num);
			dest.writeString(file_type);
			dest.writeString(series_num);
			dest.writeString(serial_num);
			dest.writeString(title);
			dest.writeString(name);
			dest.writeString(sell_type);
			dest.writeString(price);
			dest.writeString(bookcash);
			dest.writeString(savemoney);
			dest.writeString(gift_card);
			dest.writeString(password_view_yn);
			dest.writeString(password_input_yn);
			dest.writeString(devicekey);
			dest.writeString(view_yn);
			dest.writeString(sell_yn);
			dest.writeString(own_price);
			dest.writeString(rental_price);
			dest.writeString(long_term_rental_price);
			dest.writeString(rental_term);
			dest.writeString(free_ticket_rental_term);
			dest.writeString(use_able_free_ticket_count);
			dest.writeString(order_num);
			dest.writeString(author);
			dest.writeString(publisher);
			dest.writeString(expire_date);
			dest.writeString(order_time);
			// A 1 or 0 flag records whether an Error follows, so the reader can restore null. The
			// flag is followed by its two strings.
			dest.writeInt(error == null ? 0 : 1);
			if (error != null) {
				dest.writeString(error.error_num);
				dest.writeString(error.error_message);
			}
			// -1 marks a null list, so the reader can restore null rather than an empty list. Each
			// coupon is written as three strings.
			dest.writeInt(couponList == null ? -1 : couponList.size());
			if (couponList != null) {
				for (Coupon c : couponList) {
					dest.writeString(c.name);
					dest.writeString(c.member_coupon_num);
					dest.writeString(c.discount_amount);
				}
			}
			// Written last. Order(Parcel) reads it back with createStringArrayList as its final
			// step.
			dest.writeStringList(unable_message);
		}

		/**
		 * Private because only CREATOR rebuilds an Order from a Parcel. It must read exactly the
		 * sequence writeToParcel wrote.
		 */
		private Order(Parcel in) {
			id = in.readString();
			user_num = in.readString();
			book_num = in.readString();
			split_num = in.readString();
			file_type = in.readString();
			series_num = in.readString();
			serial_num = in.readString();
			title = in.readString();
			name = in.readString();
			sell_type = in.readString();
			price = in.readString();
			bookcash = in.readString();
			savemoney = in.readString();
			gift_card = in.readString();
			password_view_yn = in.readString();
			password_input_yn = in.readString();
			devicekey = in.readString();
			view_yn = in.readString();
			sell_yn = in.readString();
			own_price = in.readString();
			rental_price = in.readString();
			long_term_rental_price = in.readString();
			rental_term = in.readString();
			free_ticket_rental_term = in.readString();
			use_able_free_ticket_count = in.readString();
			order_num = in.readString();
			author = in.readString();
			publisher = in.readString();
			expire_date = in.readString();
			order_time = in.readString();
			// Matches the flag written before the error strings. Any value other than 1 leaves
			// error null.
			if (in.readInt() == 1) {
				error = new Error();
				error.error_num = in.readString();
				error.error_message = in.readString();
			}
			int coupons = in.readInt();
			// A count of -1 leaves couponList null. Zero or more rebuilds the list, with the same
			// three strings per coupon.
			if (coupons >= 0) {
				couponList = new ArrayList<>();
				for (int i = 0; i < coupons; i++) {
					Coupon c = new Coupon();
					c.name = in.readString();
					c.member_coupon_num = in.readString();
					c.discount_amount = in.readString();
					couponList.add(c);
				}
			}
			unable_message = in.createStringArrayList();
		}

		/**
		 * Android's Parcelable contract looks up this static CREATOR to unparcel single orders and
		 * arrays of them.
		 */
		public static final Creator<Order> CREATOR = new Creator<Order>() {
			@Override
			public Order createFromParcel(Parcel in) {
				return new Order(in);
			}

			@Override
			public Order[] newArray(int size) {
				return new Order[size];
			}
		};
	}
}
