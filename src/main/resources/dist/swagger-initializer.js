// Lists in Swagger UI the API documents of the deployed web services, as /json names them.
window.onload = function () {
    fetch("/json")
        .then(function (response) {
            return response.text();
        })
        .then(function (addresses) {
            var urls = addresses ? addresses.split(",").map(function (address) {
                return {url: address, name: address.split("/")[2]};
            }) : [];
            window.ui = SwaggerUIBundle({
                urls: urls,
                dom_id: "#swagger-ui",
                deepLinking: true,
                presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
                plugins: [SwaggerUIBundle.plugins.DownloadUrl],
                layout: "StandaloneLayout"
            });
        });
};
