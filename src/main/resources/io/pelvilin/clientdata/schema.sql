-- Columns are in record component order, the row mappers read them by position.
CREATE TABLE IF NOT EXISTS kv (ns TEXT, k TEXT, v BLOB, PRIMARY KEY (ns, k));
CREATE TABLE IF NOT EXISTS recipient (id TEXT PRIMARY KEY, is_group INTEGER, blocked INTEGER, expire_messages INTEGER, mute_until INTEGER);
CREATE TABLE IF NOT EXISTS user (id TEXT PRIMARY KEY, recipient_key TEXT, aci TEXT, pni TEXT, e164 TEXT, username TEXT, profile_key BLOB,
    given_name TEXT, family_name TEXT, about TEXT, avatar_url TEXT, avatar_path TEXT, phone_sharing TEXT, nick_given TEXT, nick_family TEXT,
    note TEXT);
CREATE TABLE IF NOT EXISTS badge (id TEXT PRIMARY KEY, user_key TEXT, badge_id TEXT, category TEXT, name TEXT, description TEXT);
CREATE TABLE IF NOT EXISTS grp (id TEXT PRIMARY KEY, recipient_key TEXT, master_key BLOB, title TEXT, description TEXT, revision INTEGER,
    members TEXT, is_unknown INTEGER, hide_story INTEGER, whitelisted INTEGER, expiration_time INTEGER);
CREATE TABLE IF NOT EXISTS channel (id TEXT PRIMARY KEY, recipient_key TEXT, last_read INTEGER, unread_count INTEGER, archived INTEGER);
CREATE TABLE IF NOT EXISTS message (id TEXT PRIMARY KEY, sender_key TEXT, receiver_key TEXT, body TEXT, body_ranges TEXT, info TEXT,
    date_sent INTEGER, date_received INTEGER, expires_in INTEGER, expire_started INTEGER, receipt_type TEXT, receipt_timestamp INTEGER,
    remote_deleted INTEGER, original_key TEXT, edited INTEGER);
CREATE TABLE IF NOT EXISTS receipt (id TEXT PRIMARY KEY, user_key TEXT, message_key TEXT, type TEXT, timestamp INTEGER, protocol TEXT);
CREATE TABLE IF NOT EXISTS quote (id TEXT PRIMARY KEY, message_key TEXT, quoted_message_key TEXT, body TEXT, mentions TEXT, type TEXT);
CREATE TABLE IF NOT EXISTS attachment (id TEXT PRIMARY KEY, message_key TEXT, cdn_number INTEGER, cdn_key TEXT, content_type TEXT,
    cipher_key BLOB, size INTEGER, digest BLOB, incremental_mac BLOB, incremental_mac_chunk_size INTEGER, file_name TEXT, width INTEGER,
    height INTEGER, caption TEXT, blur_hash TEXT, location TEXT);
CREATE TABLE IF NOT EXISTS reaction (id TEXT PRIMARY KEY, message_key TEXT, recipient_key TEXT, emoji TEXT, date_sent INTEGER,
    date_received INTEGER);
CREATE TABLE IF NOT EXISTS sticker_pack (id TEXT PRIMARY KEY, pack_id BLOB UNIQUE, pack_key BLOB, title TEXT, author TEXT);
CREATE TABLE IF NOT EXISTS sticker (id TEXT PRIMARY KEY, pack_key TEXT, sticker_id INTEGER, emoji TEXT, path TEXT, UNIQUE (pack_key, sticker_id));
CREATE TABLE IF NOT EXISTS draft (channel_key TEXT PRIMARY KEY, body TEXT, timestamp INTEGER);
CREATE TABLE IF NOT EXISTS distribution_list (id TEXT PRIMARY KEY, title TEXT, distribution_id TEXT, members TEXT);
CREATE TABLE IF NOT EXISTS session (address TEXT PRIMARY KEY, record BLOB);
CREATE TABLE IF NOT EXISTS identity (address TEXT PRIMARY KEY, identity_key BLOB);
CREATE TABLE IF NOT EXISTS call_log (call_id INTEGER PRIMARY KEY, peer TEXT, outgoing INTEGER, video INTEGER, timestamp INTEGER, event TEXT);
