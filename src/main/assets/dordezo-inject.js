// DordeZo : scan des articles Vine (nouveautés notifiées), export CSV, rescan toutes les 5 minutes
(function () {
  if (!window.__svLicenseValid || document.getElementById('sv-export')) return;
  var tiles = document.querySelectorAll('.vvp-item-tile');
  if (!tiles.length) return;

  var items = [];
  for (var i = 0; i < tiles.length; i++) {
    var title = tiles[i].querySelector('.a-truncate-full');
    items.push({ id: tiles[i].getAttribute('data-recommendation-id'), title: title ? title.textContent.trim() : '' });
  }

  var known = JSON.parse(GM_getValue('sv_knownIds', '[]'));
  var fresh = items.filter(function (it) { return known.indexOf(it.id) < 0; });
  if (fresh.length) {
    GM_notification({
      title: fresh.length + ' nouvel(s) article(s) Vine',
      text: fresh.map(function (it) { return it.title; }).join('\n')
    });
  }
  GM_setValue('sv_knownIds', items.map(function (it) { return it.id; }));

  var button = document.createElement('button');
  button.id = 'sv-export';
  button.textContent = 'Exporter';
  button.onclick = function () {
    var csv = 'id,titre\n' + items.map(function (it) {
      return it.id + ',"' + it.title.replace(/"/g, '""') + '"';
    }).join('\n') + '\n';
    svFileBridge.saveFile('dordezo-vine-' + new Date().toISOString().slice(0, 10) + '.csv', csv, 'text/csv');
  };
  document.body.insertBefore(button, document.body.firstChild);

  setTimeout(function () { location.reload(); }, 5 * 60 * 1000);
})();
