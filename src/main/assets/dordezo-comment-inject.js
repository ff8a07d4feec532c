// DordeZo : brouillon de l'avis gardé par ASIN, remis à la réouverture de la page
(function () {
  if (location.pathname.indexOf('/review/create-review') < 0) return;
  var asin = /[?&]asin=([^&#]+)/.exec(location.search);
  var field = document.querySelector('textarea');
  if (!asin || !field) return;

  var key = 'sv_draft_' + asin[1];
  if (!field.value) field.value = GM_getValue(key, '');
  field.addEventListener('input', function () { GM_setValue(key, field.value); });
})();
