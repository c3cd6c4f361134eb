// Reports the page's touches to the app (_adobedps_native_overlay.jsEvent), which hands each
// gesture to the web view or to the pager: the event's type, the scrollable sizes at the touch
// (_adobedps_scroll_sizes, adobedps_walk_dom_elements.js), the finger's velocity in CSS pixels per
// second (positive to the right and down) and whether the page consumed the event.
(function () {
    if (window._adobedps_touches_reported) {
        return;
    }
    window._adobedps_touches_reported = true;
    var lastX = 0, lastY = 0, lastTime = 0;
    function report(event) {
        var touch = event.changedTouches[0];
        if (event.type === 'touchstart') {
            lastX = touch.clientX;
            lastY = touch.clientY;
            lastTime = event.timeStamp;
        }
        var seconds = Math.max(event.timeStamp - lastTime, 1) / 1000;
        var xVel = Math.round((touch.clientX - lastX) / seconds);
        var yVel = Math.round((touch.clientY - lastY) / seconds);
        lastX = touch.clientX;
        lastY = touch.clientY;
        lastTime = event.timeStamp;
        // Once the page's own listeners have run, defaultPrevented tells whether it consumed the event.
        setTimeout(function () {
            var sizes = window._adobedps_scroll_sizes(event.target);
            _adobedps_native_overlay.jsEvent(event.type, sizes.width, sizes.height, xVel, yVel, event.defaultPrevented);
        }, 0);
    }
    ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(function (type) {
        window.addEventListener(type, report, true);
    });
})();
