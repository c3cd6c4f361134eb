// Hands each link or window.open that would open a new window to the app
// (_adobedps_native_overlay.openInNewWindow, with the absolute URL), which opens web pages and
// files in its in-app browser, navto:// and goto:// links itself and other links in another app.
(function () {
    if (window._adobedps_new_windows) {
        return;
    }
    window._adobedps_new_windows = true;
    document.addEventListener('click', function (event) {
        var link = event.target;
        while (link && link.nodeName !== 'A') {
            link = link.parentNode;
        }
        if (link && link.href && link.target && !/^_(self|parent|top)$/i.test(link.target) && !event.defaultPrevented) {
            event.preventDefault();
            _adobedps_native_overlay.openInNewWindow(link.href);
        }
    }, false);
    var open = window.open;
    window.open = function (url, name) {
        if (/^_(self|parent|top)$/i.test(name)) {
            return open.apply(window, arguments);
        }
        if (url) {
            var link = document.createElement('a');
            link.href = url;
            _adobedps_native_overlay.openInNewWindow(link.href);
        }
        return null;
    };
})();
