/**
 * Puts the reader movie into the page element of the given id. ReaderPlugin writes
 * window._umsp_reader_baseuri (context path + mapping) before this file.
 */
function umspReaderPlayer(elementId, width, height) {
	var base = window._umsp_reader_baseuri;
	var movie = document.createElement("object");
	movie.type = "application/x-shockwave-flash";
	movie.data = base + "?doc";
	movie.width = width;
	movie.height = height;
	var flashvars = document.createElement("param");
	flashvars.name = "flashvars";
	flashvars.value = "lang=" + encodeURIComponent(base + "?lang")
		+ "&style=" + encodeURIComponent(base + "?style")
		+ "&media=" + encodeURIComponent(base + "?media")
		+ "&blank=" + encodeURIComponent(base + "?blank");
	movie.appendChild(flashvars);
	document.getElementById(elementId).appendChild(movie);
	return movie;
}//end function
