/*
 * Fills card text by running the TOKEN pattern over it. Each match's name is looked up through
 * getValue, a null value becomes an empty string, and the assembled text is trimmed. Date tokens
 * are formatted for the given Context.
 */
package com.quaroria.jones.browseview.utils;

import android.content.Context;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ContentElement;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the text of a card template field from its content: each {{token}} is replaced by the
 * content's value, or by nothing when the content has none. Tokens: title, shortTitle, abstract,
 * shortAbstract, author, department, category, importance, entityName, published,
 * availabilityDate (dates in the device's medium date format).
 */
public class ReplacementTokenParser {

    /**
     * Spaces are allowed inside the braces, so "{{ title }}" matches as title. A name with a
     * hyphen is not a match and stays in the text as written.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");

    private ReplacementTokenParser() {
    }

    public static String parseTokenString(String text, ContentElement<?> content, Context context) {
        if (text == null) {
            // Null text gives an empty string, and the content is never read.
            return "";
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = getValue(matcher.group(1), content, context);
            // Quoting makes any "$" or "\" in a value appear literally instead of being read as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        // Trimming removes the spaces left around tokens that resolved to nothing at the start or
        // end.
        return result.toString().trim();
    }

    /**
     * Content must not be null when the text holds a known token. Names are matched with case
     * counting, so "Title" is unknown.
     */
    private static String getValue(String token, ContentElement<?> content, Context context) {
        switch (token) {
            case "title": return content.getTitle();
            case "shortTitle": return content.getShortTitle();
            case "abstract": return content.getAbstract();
            case "shortAbstract": return content.getShortAbstract();
            case "author": return content.getAuthor();
            case "department": return content.getDepartment();
            case "category": return content.getCategory();
            case "importance": return content.getImportance();
            case "entityName": return content.getName();
            case "published": return formatDate(content.getPublished(), context);
            case "availabilityDate": return formatDate(content.getAvailabilityDate(), context);
            default:
                // An unknown token is logged and then removed from the text like an empty value.
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Unknown card text token %s", token);
                return null;
        }
    }

    private static String formatDate(Date date, Context context) {
        return date == null ? null : android.text.format.DateFormat.getMediumDateFormat(context).format(date);
    }
}
