"""The app's Python side: finds and downloads videos with yt-dlp.

Helper.scanSite calls getVideoInfo, DownloadToGallery.DownloadYtToFile calls downloadYt.
"""
import json

import yt_dlp


class Stop(Exception):
    """Ends a download early: cancelled by the user, or the preview is long enough."""


def getVideoInfo(url):
    """yt-dlp's information about the page with its formats, as Helper.AddYTDownloaderJson reads
    it, or {"error": true, "message": ...}."""
    try:
        with yt_dlp.YoutubeDL({'quiet': True, 'no_warnings': True, 'noplaylist': True}) as ydl:
            info = ydl.sanitize_info(ydl.extract_info(url, download=False))
    except Exception as e:
        return json.dumps({'error': True, 'message': str(e)})
    if info.get('entries'):
        info = info['entries'][0]
    formats = []
    for f in info.get('formats') or [info]:
        if not f.get('url'):
            continue
        fmt = {k: str(f[k]) for k in ('format_id', 'url', 'protocol', 'manifest_url', 'ext', 'vcodec', 'acodec')
               if f.get(k) is not None}
        if fmt.get('protocol', '').startswith('m3u8'):
            fmt.setdefault('manifest_url', fmt['url'])   # a media playlist is its own manifest
        for k in ('width', 'height'):
            if f.get(k) is not None:
                fmt[k] = int(f[k])
        size = f.get('filesize') or f.get('filesize_approx')
        if size:
            fmt['filesize'] = float(size)
        formats.append(fmt)
    if not formats:
        return json.dumps({'error': True, 'message': 'no formats found'})
    return json.dumps({'title': str(info.get('title') or ''), 'thumbnail': str(info.get('thumbnail') or ''),
                       'webpage_url': str(info.get('webpage_url') or url), 'formats': formats})


def downloadYt(url, formatId, path, maxKB, progressId, callback):
    """Downloads the format formatId of the page url to path. After each progress step it calls
    callback (DownloadToGallery.DownloadYtToFile_Callback(long, double)) with progressId and the
    percent; it raises Stop when that returns 0, or once maxKB KB are downloaded when maxKB > 0."""

    def hook(d):
        if d.get('status') != 'downloading':
            return
        done = d.get('downloaded_bytes') or 0
        total = d.get('total_bytes') or d.get('total_bytes_estimate')
        if total:
            percent = done * 100.0 / total
        elif d.get('fragment_count'):
            percent = (d.get('fragment_index') or 0) * 100.0 / d['fragment_count']
        else:
            percent = 0.0
        if callback.invoke(None, progressId, float(min(percent, 100.0))) == 0:
            raise Stop('cancelled')
        if maxKB > 0 and done >= maxKB * 1024:
            raise Stop('preview of %d KB done' % maxKB)

    options = {'format': formatId, 'outtmpl': path.replace('%', '%%'), 'quiet': True, 'no_warnings': True,
               'noplaylist': True, 'noprogress': True, 'progress_hooks': [hook], 'overwrites': True, 'continuedl': False}
    with yt_dlp.YoutubeDL(options) as ydl:
        if ydl.download([url]) != 0:
            raise RuntimeError('yt-dlp could not download ' + url)
    return path
