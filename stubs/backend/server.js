// Stand-in backend for tests and tries on this machine: parse-server (the app's Parse host) on
// PostgreSQL with PostGIS, and a stand-in for the maker's feed endpoint feed/mail_facebook.php,
// which records each request it gets (GET /feed/requests reads them back) and sends no mail.
const express = require('express');
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PORT || 1337);
const feedLog = path.join(__dirname, 'feed-requests.jsonl');

// Keeps the order the app asks for: PostgreSQL's $nearSphere sorts by distance instead, while
// $geoWithin $centerSphere filters by the same distance and leaves the order alone.
function keepAskedOrder(Parse) {
  Parse.Cloud.beforeFind('Trip', (request) => {
    const where = request.query._where;
    for (const key of Object.keys(where)) {
      const constraint = where[key];
      if (constraint && constraint.$nearSphere && constraint.$maxDistance !== undefined) {
        where[key] = { $geoWithin: { $centerSphere: [constraint.$nearSphere, constraint.$maxDistance] } };
      }
    }
  });
}

async function main() {
  const parseServer = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://nextdayflight:nextdayflight@localhost:5432/nextdayflight',
    appId: 'YOUR_PARSE_APPLICATION_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey: process.env.MASTER_KEY || 'standin-master-key',
    serverURL: `http://localhost:${port}/parse`,
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
    cloud: keepAskedOrder,
  });
  await parseServer.start();

  const app = express();
  app.use('/parse', parseServer.app);
  app.post('/feed/mail_facebook.php', express.urlencoded({ extended: false }), (req, res) => {
    fs.appendFileSync(feedLog, JSON.stringify(req.body) + '\n');
    res.send('OK');
  });
  app.get('/feed/requests', (req, res) => {
    res.type('text/plain').send(fs.existsSync(feedLog) ? fs.readFileSync(feedLog) : '');
  });
  app.listen(port, () => console.log(`backend stand-in on http://localhost:${port}`));
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
