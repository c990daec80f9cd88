function show(id, display) {
	var e = document.getElementById(id);
	if (e) e.style.display = display;
}
function hidewebsearchbutton() {
	show("websearchbutton", "none");
	show("loading_tip", "");
}
function loadingNext() {
	show("loading_page", "");
	show("loading_tip", "");
	show("main", "none");
}
function cancelLoading() {
	show("loading_tip", "none");
	show("loading_page", "none");
	show("main", "");
}
// The words of a web definition become back: links through the app's bridge.
window.onload = function() {
	var definition = document.getElementById("definition");
	if (definition && window.bridge) definition.innerHTML = bridge.handle(definition.innerHTML, 0);
};
