// The scrollable sizes at a touched element, for _adobedps_native_overlay.jsEvent: how far the
// nearest element that scrolls on each axis (the page itself included) can scroll, in CSS pixels;
// 0 on an axis where none can.
window._adobedps_scroll_sizes = function (element) {
    var root = document.scrollingElement || document.documentElement;
    var width = 0, height = 0;
    for (var el = element; el && el.nodeType === 1 && !(width && height); el = el.parentNode) {
        var style = window.getComputedStyle(el);
        if (!width && (el === root || /auto|scroll/.test(style.overflowX))) {
            width = Math.max(el.scrollWidth - el.clientWidth, 0);
        }
        if (!height && (el === root || /auto|scroll/.test(style.overflowY))) {
            height = Math.max(el.scrollHeight - el.clientHeight, 0);
        }
    }
    return {width: width, height: height};
};
