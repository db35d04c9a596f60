// Stands in for the rewards web API (POST /rewards/WebService.svc/<Method>, JSON in and out) that
// the app's rewards helper calls: seeded and registered accounts (in memory), a token per login.
const crypto = require('crypto');
const express = require('express');

const DAY = 864e5;
const now = Date.now();
const at = (days) => (days == null ? null : now + days * DAY); // seed dates are day offsets from now
const msDate = (ms) => (ms == null ? null : `/Date(${Math.round(ms)}-0600)/`);
const accounts = require('./data/accounts.json').map((a) => ({
  ...a,
  savingsStart: at(a.savingsStartDays),
  rewards: a.rewards.map((r) => ({ ...r, expires: at(r.expiresDays), claimed: at(r.claimedDays) })),
}));
const tokens = new Map(); // token -> account
const byLogin = (u) => u && accounts.find((a) => [a.username, a.email, a.mobile].includes(u));
const byCard = (c) => c && accounts.find((a) => a.cards.includes(c));
const ean13 = (d12) => d12 + (10 - ([...d12].reduce((t, d, i) => t + d * (i % 2 ? 3 : 1), 0) % 10)) % 10;
const newCard = () => {
  let c;
  do c = ean13('07' + String(crypto.randomInt(1e10)).padStart(10, '0')); while (byCard(c));
  return c;
};
const NO_CARD = "We couldn't find that card number. Please check it and try again.";

// Methods that need no token: body in, reply object out ([status, body] for a non-200 reply).
const open = {
  LoginUser({ composite: c = {} }) {
    const a = byLogin(c.UserName);
    if (!a || a.password !== c.Password) return [401, { ErrorDetail: 'Invalid username or password' }];
    const token = crypto.randomUUID();
    tokens.set(token, a);
    return { LoginUserResult: { UserID: token } };
  },
  ValidateClubCard: ({ CardNum }) => ({ ValidateClubCardResult: { Message: byCard(CardNum) ? '' : NO_CARD } }),
  RegisterUser({ composite: c = {} }) {
    const name = c.Name || {}, addr = c.Address || {};
    const email = c.EmailAddress, mobile = addr.MobilePhone;
    if (!name.First || !name.Last || !c.Password) return { ErrorDetail: 'First name, last name and password are required.' };
    if (!email && !mobile) return { ErrorDetail: 'An email address or a mobile phone number is required.' };
    if (byLogin(email) || byLogin(mobile)) return { ErrorDetail: 'An account with this email address or mobile phone number already exists.' };
    if (c.CardNumber && !byCard(c.CardNumber)) return { ErrorDetail: NO_CARD };
    const a = {
      customerId: String(100001 + accounts.length), username: email || mobile, password: c.Password,
      email, mobile, first: name.First, last: name.Last, birthdate: c.Birthdate, address: addr,
      emailAllowed: !!c.EmailAllowed, smsAllowed: !!c.SMSAllowed,
      cards: [c.CardNumber || newCard()], clubs: [], points: [], savings: 0, savingsStart: Date.now(), rewards: [],
    };
    accounts.push(a);
    return { RegisterUserResult: { CustomerID: a.customerId } };
  },
};

// Methods answered from the account of the body's UserID token.
const withToken = {
  GetCustFromToken: (a) => a.customerId,
  GetClubInfo: (a) => a.clubs,
  GetCardInfo: (a) => a.cards.map((CardNumber) => ({ CardNumber })),
  GetCustomerSavings: (a) => ({ TotalSavings: a.savings, SavingsStart: msDate(a.savingsStart) }),
  GetEarnedRewardInfo: (a) => a.rewards.map((r) => ({
    RewardName: r.RewardName, Description: r.Description, PromoImage: null,
    ExpirationDate: msDate(r.expires), ClaimedDate: msDate(r.claimed),
  })),
  GetPointsBalanceInfo: (a) => a.points,
};

const router = express.Router();
router.post('/:method', express.json({ type: () => true }), (req, res) => {
  const m = req.params.method, body = req.body || {};
  let out;
  if (open[m]) out = open[m](body);
  else if (!withToken[m]) out = [404, { ErrorDetail: `Unknown method ${m}` }];
  else if (!tokens.has(body.UserID)) out = { ErrorDetail: 'No token for user' };
  else out = { [`${m}Result`]: withToken[m](tokens.get(body.UserID)) };
  const [status, reply] = Array.isArray(out) ? out : [200, out];
  res.status(status).json(reply);
});
module.exports = router;
