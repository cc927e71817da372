// The report page's script, shared by report.html and report_cn.html.
// The app calls this with {"Function":"loadRawImage","Param":"<base64 JPEG>"}.
function loadMTForJSWithJson(str) {
  var msg = JSON.parse(str);
  if (msg.Function == "loadRawImage" && msg.Param)
    document.getElementById("image").src = "data:image/jpeg;base64," + msg.Param.replace(/\s/g, "");
}

// Draws the title, each field under its label, the image and the findings into one picture and
// hands it to the app.
function saveReport() {
  var img = document.getElementById("image");
  var fields = document.querySelectorAll("input");
  var findings = document.getElementById("findings");
  var lines = findings.value.split("\n");
  var canvas = document.createElement("canvas");
  canvas.width = Math.max(img.naturalWidth, 480);
  canvas.height = 60 + fields.length * 24 + img.naturalHeight + 40 + lines.length * 24;
  var g = canvas.getContext("2d");
  g.fillStyle = "#fff";
  g.fillRect(0, 0, canvas.width, canvas.height);
  g.fillStyle = "#000";
  g.font = "bold 24px sans-serif";
  g.fillText(document.getElementById("title").textContent, 10, 34);
  g.font = "18px sans-serif";
  var y = 60;
  for (var i = 0; i < fields.length; i++, y += 24)
    g.fillText(fields[i].previousElementSibling.textContent + ": " + fields[i].value, 10, y + 18);
  if (img.naturalWidth > 0)
    g.drawImage(img, 0, y);
  y += img.naturalHeight + 40;
  g.fillText(findings.previousElementSibling.textContent + ":", 10, y - 10);
  for (var j = 0; j < lines.length; j++, y += 24)
    g.fillText(lines[j], 10, y + 12);
  var msg = {Function: "saveReport", Param: canvas.toDataURL("image/jpeg")};
  hello.loadJSForMTWithJson(JSON.stringify(msg));
}

document.getElementById("date").value = new Date().toISOString().substring(0, 10);
hello.loadJSForMTWithJson('{"Function":"loadImage","Param":""}');
