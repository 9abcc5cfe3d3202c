/*
 * Turns XML list replies into model lists with an XmlPullParser loop. Each record tag appends a
 * fresh object, and later leaf tags are copied, trimmed, into the most recently opened record.
 * Nesting is not tracked, so a field tag belongs to whatever record came last, even after its
 * closing tag. parseRequestCode's return value is ignored and parsing continues. On any exception
 * a parser logs it and returns null rather than a partial list, while a reply without records
 * gives an empty list.
 */
package com.velterix.parser;

import android.util.Xml;

import com.velterix.common.LogUtil;
import com.velterix.model.ActionItem;
import com.velterix.model.DesignSolution;
import com.velterix.model.HouseItem;
import com.velterix.model.PlateStyleInfo;
import com.velterix.network.NetworkManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The list parsers for the XML replies of the app's backend server. Each record is an <item>; a
 * <status> goes to NetworkManager.parseRequestCode like ApiClient's parsers.
 */
public class XmlListParser {

	private static final String TAG = "XmlListParser";

	/**
	 * 活动列表: <item> with a_id, title, img, start_time, end_time, sign_start_time, sign_end_time,
	 * enroll_num, max_num, sign_flag, a_status, address, phone, store_name, content, script, code.
	 */
	public static ArrayList<ActionItem> parseActivities(InputStream is) {
		// Callers must tell null (parse failed) from an empty list (no <item> in the reply).
		ArrayList<ActionItem> list = new ArrayList<ActionItem>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// The current record is fetched before the tag is inspected. Field tags that
					// come before the first <item> find null and are skipped.
					ActionItem item = list.size() > 0 ? list.get(list.size() - 1) : null;
					// All tag names are compared case-insensitively, so <ITEM> and <Item> open a
					// record too.
					if (name.equalsIgnoreCase("item")) {
						list.add(new ActionItem());
					} else if (name.equalsIgnoreCase("status")) {
						// The raw text is passed untrimmed, unlike every field value.
						NetworkManager.parseRequestCode(parser.nextText());
					} else if (item != null) {
						if (name.equalsIgnoreCase("a_id")) {
							// nextText() expects a text-only element: a field holding child tags
							// throws, which sends the whole parse to the catch and returns null.
							item.setId(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("title")) {
							item.setTitle(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("img")) {
							item.setImageUrl(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("start_time")) {
							item.setStartTime(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("end_time")) {
							item.setEndTime(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("sign_start_time")) {
							item.setRegistrationTime(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("sign_end_time")) {
							item.setSignEndTime(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("enroll_num")) {
							item.setSignupNum(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("max_num")) {
							item.setMaxNum(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("sign_flag")) {
							item.setSignupFlag(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("a_status")) {
							item.setStatus(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("address")) {
							item.setAddress(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("phone")) {
							item.setPhone(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("store_name")) {
							item.setStoreName(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("content")) {
							item.setMajorContent(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("script")) {
							item.setScript(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("code")) {
							item.setCode(parser.nextText().trim());
						}
					}
				}
				// next() rather than nextToken(), so comments and processing instructions are
				// skipped silently.
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "活动列表解析失败: " + e);
			// A failure anywhere discards every record parsed so far.
			return null;
		}
		return list;
	}

	/**
	 * 设计方案列表 (also a cached list or a scene's .CWL file, read for its title): <item> with
	 * design_solution_no, design_solution_title, design_solution_script, design_solution_major_thumb,
	 * design_solution_house_map, design_solution_map, design_solution_tw4, design_solution_tw4_name,
	 * design_solution_owner, design_solution_desiner_name, building_name, house_name, plate_type_name,
	 * rooms, halls, actual_inside_area, type_name, major_story, suitable_name.
	 */
	public static ArrayList<DesignSolution> parseDesignSolutions(InputStream is) {
		// Reuses the combined parser and drops the styles. A document with <style> tags still
		// parses; they are just not returned.
		Map<String, List> map = parseDesignsAndStyles(is);
		if (map == null) {
			return null;
		}
		// Unchecked cast; the value under "design" is always the designs list built by
		// parseDesignsAndStyles.
		return (ArrayList<DesignSolution>) map.get("design");
	}

	/**
	 * 设计方案与风格: the designs as in parseDesignSolutions under "design", and each <style> with
	 * plate_style_id and plate_style_name under "style".
	 */
	public static Map<String, List> parseDesignsAndStyles(InputStream is) {
		ArrayList<DesignSolution> designs = new ArrayList<DesignSolution>();
		ArrayList<PlateStyleInfo> styles = new ArrayList<PlateStyleInfo>();
		// The record most recently opened, either a DesignSolution or a PlateStyleInfo. Its
		// runtime type picks which field names are recognised.
		Object current = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// An <item> always starts a design, and a <style> always starts a style. After
					// a <style>, design field tags are ignored until the next <item>.
					if (name.equalsIgnoreCase("item")) {
						current = new DesignSolution();
						designs.add((DesignSolution) current);
					} else if (name.equalsIgnoreCase("style")) {
						current = new PlateStyleInfo();
						styles.add((PlateStyleInfo) current);
					} else if (name.equalsIgnoreCase("status")) {
						NetworkManager.parseRequestCode(parser.nextText());
					} else if (current instanceof PlateStyleInfo) {
						PlateStyleInfo style = (PlateStyleInfo) current;
						if (name.equalsIgnoreCase("plate_style_id")) {
							style.setId(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("plate_style_name")) {
							style.setName(parser.nextText().trim());
						}
					} else if (current instanceof DesignSolution) {
						setDesignField((DesignSolution) current, name, parser);
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "设计方案列表解析失败: " + e);
			// Returns null rather than a map, so parseDesignSolutions also returns null.
			return null;
		}
		// Both keys are always present on success, each holding a possibly empty list.
		Map<String, List> map = new HashMap<String, List>();
		map.put("design", designs);
		map.put("style", styles);
		return map;
	}

	/**
	 * Unknown tag names fall through every branch and are ignored. An exception from nextText()
	 * propagates to the caller's catch.
	 */
	private static void setDesignField(DesignSolution design, String name, XmlPullParser parser) throws Exception {
		if (name.equalsIgnoreCase("design_solution_no")) {
			design.setSolutionNo(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_title")) {
			design.setTitle(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_script")) {
			design.setScript(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_major_thumb")) {
			design.setImageUrl(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_house_map")) {
			design.setHouseMap(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_map")) {
			design.setSolutionMap(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_tw4")) {
			design.setTw4(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_tw4_name")) {
			design.setTw4Name(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_owner")) {
			design.setOwner(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("design_solution_desiner_name")) {
			design.setDesignerName(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("building_name")) {
			design.setBuildingName(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("house_name")) {
			design.setHouseName(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("plate_type_name")) {
			// The tag and setter names differ here: plate_type_name fills the house type, and
			// below type_name fills the style.
			design.setHouseType(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("rooms")) {
			design.setRooms(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("halls")) {
			design.setHalls(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("actual_inside_area")) {
			// The area is kept as the trimmed text, with no numeric parsing or unit handling.
			design.setArea(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("type_name")) {
			design.setStyle(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("major_story")) {
			design.setMajorStory(parser.nextText().trim());
		} else if (name.equalsIgnoreCase("suitable_name")) {
			design.setSuitableName(parser.nextText().trim());
		}
	}

	/**
	 * 方案房间缩略图: the room_thumb of each <item>, in order.
	 */
	public static ArrayList<String> parseRoomThumbIds(InputStream is) {
		// Holds strings, not objects, so there is no current record here.
		ArrayList<String> urls = new ArrayList<String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// Every room_thumb tag is collected wherever it appears, inside an <item> or
					// not, in document order.
					if (name.equalsIgnoreCase("room_thumb")) {
						urls.add(parser.nextText().trim());
					} else if (name.equalsIgnoreCase("status")) {
						NetworkManager.parseRequestCode(parser.nextText());
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "房间列表解析失败: " + e);
			return null;
		}
		return urls;
	}

	/**
	 * 推荐户型: <item> with house_type_id, building_name, house_name, house_img.
	 */
	public static ArrayList<HouseItem> parseHouseItems(InputStream is) {
		// Follows the same last-record pattern as parseActivities.
		ArrayList<HouseItem> list = new ArrayList<HouseItem>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// Looked up before the tag is checked, so a field tag appearing before any
					// <item> is skipped.
					HouseItem item = list.size() > 0 ? list.get(list.size() - 1) : null;
					if (name.equalsIgnoreCase("item")) {
						list.add(new HouseItem());
					} else if (name.equalsIgnoreCase("status")) {
						NetworkManager.parseRequestCode(parser.nextText());
					} else if (item != null) {
						if (name.equalsIgnoreCase("house_type_id")) {
							item.setId(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("building_name")) {
							item.setBuildingName(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("house_name")) {
							item.setHouseName(parser.nextText().trim());
						} else if (name.equalsIgnoreCase("house_img")) {
							item.setImageUrl(parser.nextText().trim());
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "户型列表解析失败: " + e);
			return null;
		}
		return list;
	}

	/**
	 * The cached H_02 file that parseHouseItems' reply was saved to.
	 */
	public static ArrayList<HouseItem> parseHouseTypes(InputStream is) {
		// Same tags and same null-on-failure rule as parseHouseItems, so a saved reply reads back
		// into identical items.
		return parseHouseItems(is);
	}
}
