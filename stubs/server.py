#!/usr/bin/env python3
"""Stand-in for the eDigitalId PHP server, which can't be had here: a small working
replacement that serves the requests of shared/protocol.md (POSTed forms, JSON replies) on
127.0.0.1. Users, passwords and photos live in memory; the entities, the ID cards users hold
and the users it starts with come from a JSON data file (see data.json).

Usage: python3 stubs/server.py PORT DATAFILE   (port 0: a free port; the port is printed)"""
import json
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

USER_FIELDS = ("userName", "userEmail", "userMobileNumber", "userBalance", "userCity", "userState",
               "userCountry", "userZipcode")
ENTITY_FIELDS = ("entityName", "entityType", "entityCity", "entityState", "entityCountry", "entityZipcode")


class Store:
    def __init__(self, data):
        self.entities = {e["entityId"]: e for e in data["entities"]}
        self.cards = data["userEntities"]
        self.users = {}
        for user in data["users"]:
            self.add_user(dict(user))

    def add_user(self, user):
        user_id = 10000001 + len(self.users)
        user.setdefault("userPhoto", "")
        self.users[user_id] = user
        return user_id

    def by_email(self, email):
        return next((i for i, u in self.users.items() if u["userEmail"] == email), None)

    def by_id(self, form):
        user_id = int(form["userId"]) if form.get("userId", "").isdigit() else None
        if user_id not in self.users:
            raise Refused("Unknown user!")
        return user_id, self.users[user_id]

    def check_password(self, form):
        user_id = self.by_email(form.get("userEmail", ""))
        if user_id is None or self.users[user_id]["userPassword"] != form.get("userPassword", ""):
            raise Refused("Wrong email or password!")
        return user_id

    def register(self, form):
        fields = ("userName", "userEmail", "userMobileNumber", "userPassword", "repeatUserPassword")
        require(form, fields)
        if form["userPassword"] != form["repeatUserPassword"]:
            raise Refused("Passwords do not match!")
        if self.by_email(form["userEmail"]) is not None:
            raise Refused("A user with this email already exists!")
        user = {f: form[f] for f in fields[:4]}
        user.update(userCity="NA", userState="NA", userCountry="NA", userZipcode="NA", userBalance=0)
        self.add_user(user)
        return {"message": "Registration successful! Please login."}

    def login(self, form):
        return {"message": "Login successful!", "userId": self.check_password(form)}

    def details(self, form):
        _, user = self.by_id(form)
        reply = {f: user[f] for f in USER_FIELDS}
        reply["userImageAvailable"] = "Y" if user["userPhoto"] else "N"
        return dict(reply, message="User details found.")

    def entities_of(self, form):
        user_id, _ = self.by_id(form)
        held = [c for c in self.cards if c["userId"] == user_id]
        rows = []
        for row, card in enumerate(held, 1):
            entity = self.entities[card["entityId"]]
            rows.append(dict({f: entity[f] for f in ENTITY_FIELDS}, rowNumber=row, entityId=card["entityId"],
                             userEntityId=card["userEntityId"], userEntityJoinDate=card["userEntityJoinDate"],
                             encodedEntityLogo=entity.get("entityLogo", "")))
        return {"message": "%d ID cards found." % len(rows), "userEntities": rows}

    def photo(self, form):
        _, user = self.by_id(form)
        if form.get("requestType") == "uploadEncodedPhoto":
            require(form, ("encodedUserPhoto",))
            user["userPhoto"] = form["encodedUserPhoto"]
            return {"message": "Photo uploaded successfully!"}
        if form.get("requestType") == "downloadEncodedPhoto":
            if not user["userPhoto"]:
                raise Refused("No photo found!")
            return {"message": "Photo found.", "encodedUserPhoto": user["userPhoto"]}
        raise Refused("Unknown request type!")

    def reset_password(self, form):
        user_id = self.by_email(form.get("userEmail", ""))
        if user_id is None:
            raise Refused("No user with this email!")
        require(form, ("newUserPassword", "repeatNewUserPassword"))
        if form["newUserPassword"] != form["repeatNewUserPassword"]:
            raise Refused("Passwords do not match!")
        self.users[user_id]["userPassword"] = form["newUserPassword"]
        return {"message": "Password changed successfully!"}

    def update_details(self, form):
        _, user = self.by_id(form)
        fields = ("MobileNumber", "City", "State", "Country", "Zipcode")
        require(form, ["newUser" + f for f in fields] + ["changeRequestType"])
        user.update({"user" + f: form["newUser" + f] for f in fields})
        return {"message": "Details updated successfully!"}

    def create_login_pin(self, form):
        user_id = self.check_password(form)
        if not re.fullmatch(r"[0-9]{4}", form.get("userLoginPin", "")):
            raise Refused("Login Pin must be 4 digits!")
        return {"message": "Login Pin created successfully!", "userId": user_id}


class Refused(Exception):
    pass


def require(form, fields):
    empty = [f for f in fields if not form.get(f)]
    if empty:
        raise Refused("Please fill in all fields! Missing: " + ", ".join(empty))


REQUESTS = {"userRegister.php": Store.register, "userLogin.php": Store.login, "userDetails.php": Store.details,
            "userEntities.php": Store.entities_of, "userPhoto.php": Store.photo,
            "userPasswordReset.php": Store.reset_password, "updateUserDetails.php": Store.update_details,
            "userCreateLoginPin.php": Store.create_login_pin}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        request = REQUESTS.get(self.path.split("?")[0].rsplit("/", 1)[-1])
        try:
            if request is None:
                raise Refused("Unknown request!")
            with self.server.lock:
                reply = dict(request(self.server.store, form), status="Success")
        except Refused as refusal:
            reply = {"status": "Failure", "message": str(refusal)}
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    with open(sys.argv[2]) as data:
        server.store = Store(json.load(data))
    server.lock = threading.Lock()
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
