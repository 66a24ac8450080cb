// The TV page: lists from /api/catalog, details from /api/detail, and navigations that
// MainActivity turns into native screens (/play, /live-tv, /updates, /exit).
'use strict';
const $ = id => document.getElementById(id);
const state = {path: '/', heading: 'หน้าแรก', next: '', detail: null, opener: null, categories: false,
  listRequest: 0, detailRequest: 0};

function el(tag, props, ...children) {
  const node = Object.assign(document.createElement(tag), props || {});
  for (const child of children) if (child != null) node.append(child);
  return node;
}

async function api(endpoint, name, value) {
  const response = await fetch('/api/' + endpoint + '?' + name + '=' + encodeURIComponent(value));
  const body = await response.json().catch(() => ({error: 'แหล่งข้อมูลไม่พร้อมใช้งาน กรุณาลองอีกครั้ง'}));
  if (!response.ok) throw new Error(body.error || 'แหล่งข้อมูลไม่พร้อมใช้งาน กรุณาลองอีกครั้ง');
  return body;
}

function notice(text, retry) {
  const box = $('notice');
  box.replaceChildren(text);
  if (retry) box.append(' ', el('button', {textContent: 'ลองอีกครั้ง', onclick: retry}));
  box.hidden = !text;
}

function card(movie) {
  const facts = [movie.year, movie.audio].filter(Boolean).join(' · ');
  const button = el('button', {className: 'card', onclick: () => openDetail(movie.url, button)},
    el('img', {src: movie.poster || '', alt: '', loading: 'lazy'}),
    movie.latestEpisode ? el('span', {className: 'badge', textContent: movie.latestEpisode}) : null,
    el('strong', {textContent: movie.title}),
    facts ? el('small', {textContent: facts}) : null);
  return button;
}

async function showList(path, heading, append) {
  const request = ++state.listRequest;
  state.detailRequest++;
  closeDetail(false);
  if (!append) {
    state.path = path;
    state.heading = heading || state.heading;
    $('heading').textContent = state.heading;
    $('cards').replaceChildren();
    for (const button of document.querySelectorAll('#sections [data-path]')) {
      button.classList.toggle('active', button.dataset.path === path);
    }
  }
  $('more').hidden = true;
  notice('กำลังโหลด…');
  try {
    const catalog = await api('catalog', 'path', path);
    if (request !== state.listRequest) return;
    const first = $('cards').children.length;
    $('cards').append(...catalog.movies.map(card));
    notice(catalog.stale ? 'แสดงรายการที่บันทึกไว้ แหล่งข้อมูลไม่พร้อมใช้งานในขณะนี้'
      : catalog.movies.length ? '' : 'ไม่พบรายการ');
    state.next = catalog.next || '';
    $('more').hidden = !state.next;
    if (path === '/' && !state.categories) showCategories(catalog.categories || []);
    const focus = $('cards').children[append ? first : 0];
    if (focus && !append && document.activeElement === document.body) focus.focus();
    if (focus && append) focus.focus();
  } catch (error) {
    if (request === state.listRequest) notice(error.message, () => showList(path, heading, append));
  }
}

function showCategories(categories) {
  state.categories = categories.length > 0;
  $('categories').replaceChildren(...categories.map(category =>
    el('button', {textContent: category.name, onclick: () => showList(category.path, category.name)})));
}

async function openDetail(url, opener) {
  const request = ++state.detailRequest;
  state.opener = opener;
  notice('กำลังโหลด…');
  try {
    const detail = await api('detail', 'url', url);
    if (request !== state.detailRequest) return;
    notice('');
    state.detail = detail;
    $('list').hidden = true;
    $('detail').hidden = false;
    $('poster').src = detail.poster || '';
    $('title').textContent = detail.title;
    $('facts').textContent = [detail.year, detail.audio, detail.latestEpisode].filter(Boolean).join(' · ');
    $('genres').textContent = (detail.genres || []).join(', ');
    $('description').textContent = detail.description || '';
    $('play').hidden = !detail.embed;
    $('episodes').replaceChildren(...(detail.episodes || []).filter(episode => episode.embed).map(episode =>
      el('button', {
        textContent: (detail.episodes.some(other => other.seasonNumber !== 1) ? 'S' + episode.seasonNumber + ' ' : '')
          + 'ตอน ' + episode.episodeNumber + (episode.title ? ' · ' + episode.title : ''),
        onclick: () => play(episode.embed, episode.next)})));
    ($('play').hidden ? $('episodes').firstElementChild || $('close') : $('play')).focus();
  } catch (error) {
    if (request === state.detailRequest) notice(error.message, () => openDetail(url, opener));
  }
}

// The queue PlayerActivity reads: each episode's next link followed through the episode list.
function queue(next) {
  const episodes = state.detail.episodes || [];
  const found = [];
  while (next && !found.includes(next) && found.length < 100) {
    found.push(next);
    const episode = episodes.find(candidate => candidate.embed === next);
    next = episode ? episode.next : '';
  }
  return found.join('|');
}

function play(embed, next) {
  const following = queue(next);
  navigate('/play?url=' + encodeURIComponent(embed) + '&source=' + encodeURIComponent(state.detail.url)
    + (following ? '&next=' + encodeURIComponent(following) : ''));
}

function navigate(path) {
  state.opener = document.activeElement;
  location.href = path;
}

function closeDetail(refocus) {
  if ($('detail').hidden) return;
  $('detail').hidden = true;
  $('list').hidden = false;
  state.detail = null;
  if (refocus && state.opener) state.opener.focus();
}

// Spatial focus: the nearest focusable element in the direction; left and right stay in the row.
function move(dx, dy) {
  const items = [...document.querySelectorAll('button, input')].filter(node => node.offsetParent !== null && !node.disabled);
  const current = document.activeElement;
  if (!items.includes(current)) return items[0] && items[0].focus();
  const from = current.getBoundingClientRect();
  let best = null;
  let bestScore = Infinity;
  for (const node of items) {
    if (node === current) continue;
    const to = node.getBoundingClientRect();
    const x = (to.left + to.right - from.left - from.right) / 2;
    const y = (to.top + to.bottom - from.top - from.bottom) / 2;
    if (dx && (Math.sign(x) !== dx || to.bottom <= from.top || to.top >= from.bottom)) continue;
    if (dy && Math.sign(y) !== dy) continue;
    const score = dx ? Math.abs(x) : Math.abs(y) * 4 + Math.abs(x);
    if (score < bestScore) { best = node; bestScore = score; }
  }
  if (best) { best.focus(); best.scrollIntoView({block: 'nearest'}); }
}

document.addEventListener('keydown', event => {
  if (event.target.matches('input') && event.key !== 'ArrowDown' && event.key !== 'ArrowUp') return;
  const moves = {ArrowLeft: [-1, 0], ArrowRight: [1, 0], ArrowUp: [0, -1], ArrowDown: [0, 1]};
  if (moves[event.key]) { move(...moves[event.key]); event.preventDefault(); }
});

window.obsavioRemoteVertical = direction => move(0, direction === 'ArrowUp' ? -1 : 1);
window.obsavioBack = () => {
  if (!$('detail').hidden) closeDetail(true);
  else if (state.path !== '/') showList('/', 'หน้าแรก');
  else navigate('/exit');
};
window.obsavioRefresh = () => { if ($('detail').hidden) showList(state.path, state.heading); };
window.obsavioRestoreNativeFocus = () => { if (state.opener && state.opener.isConnected) state.opener.focus(); };

for (const button of document.querySelectorAll('#sections button')) {
  button.addEventListener('click', () => button.dataset.native
    ? navigate(button.dataset.native) : showList(button.dataset.path, button.textContent));
}
$('search').addEventListener('submit', event => {
  event.preventDefault();
  const term = $('term').value.trim();
  if (term) showList('/?s=' + encodeURIComponent(term), 'ค้นหา: ' + term);
});
$('more').addEventListener('click', () => state.next && showList(state.next, null, true));
$('close').addEventListener('click', () => closeDetail(true));
$('play').addEventListener('click', () => play(state.detail.embed, state.detail.next));
showList('/', 'หน้าแรก');
