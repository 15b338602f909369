// Compound pages: the selected compound's popup of actions, and its text's bounds for the add animation
var s_TP = null;

function tp(i)
{
	tpaway();
	s_TP = document.getElementById('tp' + i);
	s_TP.style.display = 'block';
	welverix.OnTPOn();
}

function tpaway()
{
	if(s_TP)
		s_TP.style.display = 'none';
	s_TP = null;
}

function GetTangoJTextBounds(i)
{
	var r = document.getElementById('tj' + i).getBoundingClientRect();
	welverix.OnTBounds(i, [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)]);
}
