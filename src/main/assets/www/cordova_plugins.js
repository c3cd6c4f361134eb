// Cordova's module list for HTML content (read by cordova.js, and by DpsPluginJSInterceptor for the
// script files to serve). The app's plug-ins (res/xml/config.xml) bring no script modules: content
// calls them through cordova.exec(success, error, "CQMDevice", "getDeviceInfo", []).
cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [];
module.exports.metadata = {};
});
