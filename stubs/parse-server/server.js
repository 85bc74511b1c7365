// The app's Parse backend: parse-server over the local PostgreSQL database that start.sh prepares.
// Mail (verification and password-reset links) goes to run/mail.jsonl, one JSON object a line:
// a stand-in for a mail service, which a developer or a test reads to follow the links.
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT);
const serverURL = `http://localhost:${port}/parse`;
const mailbox = path.join(__dirname, 'run', 'mail.jsonl');

const emailAdapter = {
  sendMail: async ({ to, subject, text }) => {
    fs.appendFileSync(mailbox, JSON.stringify({ to, subject, text }) + '\n');
  },
};

ParseServer.startApp({
  appId: process.env.PARSE_APP_ID,
  masterKey: process.env.PARSE_MASTER_KEY,
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.PARSE_DB_URI,
  port,
  mountPath: '/parse',
  serverURL,
  publicServerURL: serverURL,
  appName: 'Photographer Tools',
  // The app signs users up, then asks them to verify their email before it lets them in.
  verifyUserEmails: true,
  emailAdapter,
  // The app looks accounts up by user name or email before it logs in, and shows authors' names.
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  allowClientClassCreation: true,
  logLevel: 'warn',
  logsFolder: path.join(__dirname, 'run', 'logs'),
});
