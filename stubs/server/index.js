// Stands in for the app's servers on this machine: the Parse backend (/parse), the prices CSV
// (/prices.csv) and the rewards web API (/rewards/WebService.svc/<Method>), on 127.0.0.1 only.
const path = require('path');
process.chdir(__dirname); // the files adapter stores under ./files (cwd-relative)
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const cfg = require('./config');

(async () => {
  const api = new ParseServer({
    databaseURI: cfg.databaseURI,
    appId: cfg.appId,
    clientKey: cfg.clientKey,
    masterKey: cfg.masterKey,
    serverURL: cfg.serverURL,
    publicServerURL: cfg.serverURL, // used in file urls
    cloud: path.join(__dirname, 'cloud/main.js'),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'app' }), // ./files/app/<name>
    logsFolder: path.join(__dirname, 'logs'),
    allowClientClassCreation: false, // seed.js creates the classes
    enableAnonymousUsers: true,
  });
  await api.start();
  const app = express();
  app.use('/parse', api.app);
  app.get('/prices.csv', (req, res) => res.type('text/csv').sendFile(path.join(__dirname, 'data/prices.csv')));
  app.use('/rewards/WebService.svc', require('./rewards'));
  app.listen(cfg.PORT, '127.0.0.1', () => console.log(`READY http://127.0.0.1:${cfg.PORT}`));
})().catch((e) => { console.error('FAILED TO START', e); process.exit(1); });
