document.addEventListener('DOMContentLoaded', function () {
	document.body.setAttribute('data-ready', 'true');
});
