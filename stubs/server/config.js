// Stands in for the Parse backend's settings: keys, URLs and database shared by index.js and seed.js.
const PORT = +(process.env.PORT || 1337);
const serverURL = `http://127.0.0.1:${PORT}/parse`;
module.exports = {
  PORT, serverURL,
  appId: 'beldevikAppId',
  clientKey: 'beldevikClientKey',
  masterKey: process.env.MASTER_KEY || 'beldevikLocalDevMasterKey',
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parsepass@127.0.0.1:54329/parse',
};
